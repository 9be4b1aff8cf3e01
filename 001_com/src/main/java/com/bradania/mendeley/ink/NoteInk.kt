/*
 * Separates local notes from keyed ones in an ink document. localKeys reads the notes array and
 * keeps the entries whose note starts with local:. forWire removes those entries through the
 * injected core call. keysParams builds the notes parameter that the call takes, keeping the order
 * of the keys.
 */
package com.bradania.mendeley.ink

import com.bradania.mendeley.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-note ink routing as the Mendeley ink sync needs it: strokes are bucketed by the note they
 * belong to, keyed by the note's library key, or `local:<row id>` for a note that has no library
 * key; local notes never go on the wire.
 */
object NoteInk {

    /** Prefix for notes with no library key. */
    const val LOCAL_PREFIX = "local:"

    /** True when a stored note slot is a local (un-keyed) note. */
    fun isLocal(key: String): Boolean = key.startsWith(LOCAL_PREFIX)

    /** The local (un-keyed) notes listed in a wire document's `notes`
     *  array; empty when the document cannot be read. */
    fun localKeys(doc: ByteArray): List<String> = try {
        // Entries without a "note" field give an empty string, which isLocal rejects, so they are
        // dropped.
        JSONObject(String(doc, Charsets.UTF_8)).optJSONArray("notes")
            ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("note") } }
            ?.filter { isLocal(it) }
    } catch (_: Throwable) {
        // Any parse failure is mapped to null so the elvis below yields an empty list, never an
        // exception.
        null
    } ?: emptyList()

    /**
     * The document as it goes on the wire: without the local (`local:<id>`) notes. [without] is
     * the core removal call, injected as a value.
     */
    fun forWire(
        doc: ByteArray,
        without: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::inkWithoutNotes,
    ): ByteArray {
        // When no local notes are listed the input array itself is returned, and the core call is
        // skipped.
        val local = localKeys(doc)
        // For example, notes [{"note":"k1"},{"note":"local:7"}] gives local = ["local:7"], so
        // without receives the document together with {"notes":["local:7"]}.
        return if (local.isEmpty()) doc else without(doc, keysParams(local))
    }

    /** The {"notes":[...]} params naming [keys]. */
    fun keysParams(keys: Collection<String>): ByteArray =
        JSONObject()
            .put("notes", JSONArray(keys.toList()))
            .toString().toByteArray(Charsets.UTF_8)
}
