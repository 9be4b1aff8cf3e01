package com.bradania.desktop.reader

import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The macOS core may refuse an outline whose `point` entries are `{x,y}` objects. The first attempt
 * sends the `ast` as is; on other platforms its failure is rethrown. On macOS the `ast` is rewritten
 * for this call only, with every such point as a positional `[x,y]` array, and prepared again.
 */
object CoreCompat {
    fun readingPrepare(ast: ByteArray): ByteArray {
        val keyed = runCatching { BradaniaCore.readingPrepare(ast) }
        // Success on the first attempt is returned untouched; the rewrite costs a full JSON parse
        // and is only paid after a refusal.
        keyed.getOrNull()?.let { return it }
        if (DesktopPlatform.os != DesktopPlatform.Os.MACOS) {
            return keyed.getOrThrow() // off macOS the error is the answer
        }
        Log.w("BradaniaReading", "keyed outline points refused; retrying unkeyed (macOS core)")
        // The rewritten copy is used for this call only; the caller's ast bytes are not changed.
        val unkeyed = unkeyedPoints(JSONObject(String(ast, Charsets.UTF_8))).toString().toByteArray(Charsets.UTF_8)
        // A failure here propagates; the first attempt's error is discarded on macOS.
        return BradaniaCore.readingPrepare(unkeyed)
    }

    /** Every `point` object `{x,y}` → the positional `[x,y]` that macOS core accepts. */
    private fun unkeyedPoints(value: Any?, key: String? = null): Any? =
        when (value) {
            is JSONObject ->
                if (key == "point" && value.has("x") && value.has("y")) {
                    // Coordinates are read as doubles, so integer points come out as e.g.
                    // [3.0,4.0]; other keys on the object are dropped.
                    JSONArray().put(value.getDouble("x")).put(value.getDouble("y"))
                } else {
                    // The key is passed down only for object members, so an object inside an array
                    // under point is recursed into, not converted.
                    JSONObject().also { out -> value.keys().forEach { out.put(it, unkeyedPoints(value.get(it), it)) } }
                }
            is JSONArray ->
                JSONArray().also { out -> for (i in 0 until value.length()) out.put(unkeyedPoints(value.get(i))) }
            else -> value
        }
}
