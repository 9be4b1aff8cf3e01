package com.bradania.zotero.translation

import com.bradania.zotero.reading.JsonText

/**
 * Writes JSON with object keys in sorted order, skipping map entries whose value is null.
 * Only null, strings, booleans, ints, longs, String-keyed maps and lists are written; any
 * other value fails.
 */
object SortedJson {
    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> string(out, value)
            is Boolean -> out.append(value)
            is Int, is Long -> out.append(value)
            is Map<*, *> -> {
                out.append('{')
                var first = true
                // Any non-String key throws ClassCastException. Keys sort by String natural order,
                // so uppercase comes before lowercase.
                for (key in value.keys.map { it as String }.sorted()) {
                    // Null map values are skipped, but nulls inside lists are written. For
                    // example, {"b":1,"a":null,"c":[null]} becomes {"b":1,"c":[null]}.
                    val item = value[key] ?: continue
                    // The comma depends on entries actually written, not on the key index, because
                    // skipped keys leave no gap.
                    if (!first) out.append(',')
                    first = false
                    string(out, key)
                    out.append(':')
                    append(out, item)
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    append(out, item)
                }
                out.append(']')
            }
            else -> error("no JSON for ${value::class.java.simpleName}")
        }
    }

    private fun string(out: StringBuilder, value: String) = JsonText.appendString(out, value, ascii = false)
}
