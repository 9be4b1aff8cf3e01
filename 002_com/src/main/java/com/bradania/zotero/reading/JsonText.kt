/*
 * Builds JSON text by hand with fixed two-space indentation. Strings are quoted through
 * appendString, and objectOf and arrayOf wrap members that are already encoded, so nested values
 * are built innermost first with a deeper indent. number writes whole values below 1e15 without a
 * fraction, so 3.0 becomes "3" and 2.5 stays "2.5".
 */
package com.bradania.zotero.reading

/**
 * Hand-written JSON text in the layout of a pretty-printed, key-sorted encoder: two spaces per
 * level and `"key" : value`. Members are written in the order given; callers sort them.
 */
object JsonText {
    /** [value] as a quoted JSON string. */
    fun string(value: String): String = StringBuilder(value.length + 2).also { appendString(it, value, ascii = false) }.toString()

    /** A whole number without a fraction, any other number in its shortest form. */
    fun number(value: Double): String =
        if (value.isFinite() && value == Math.rint(value) && kotlin.math.abs(value) < 1e15) value.toLong().toString() else value.toString()

    /** An object of already-encoded [members], nested [indent] levels deep. */
    fun objectOf(members: Map<String, String>, indent: Int): String {
        // An empty object still takes three lines, with a blank line between the braces. At indent
        // 1 it is "{\n\n  }".
        if (members.isEmpty()) return "{\n\n${pad(indent)}}"
        val out = StringBuilder("{\n")
        // Members come out in the map's iteration order, so a sorted or insertion-ordered map
        // keeps the caller's order.
        members.entries.forEachIndexed { index, (key, value) ->
            out.append(pad(indent + 1))
            appendString(out, key, ascii = false)
            // The value is inserted verbatim. A nested object or array must already have been
            // built at indent + 1 for its lines to align.
            out.append(" : ").append(value)
            // Commas separate members, and none follows the last one.
            if (index < members.size - 1) out.append(',')
            out.append('\n')
        }
        // The closing brace sits at the parent's indent, with no trailing newline, so the caller
        // decides what follows.
        return out.append(pad(indent)).append('}').toString()
    }

    /** An array of already-encoded [items], nested [indent] levels deep. */
    fun arrayOf(items: List<String>, indent: Int): String {
        // An empty array takes the same three-line form as an empty object.
        if (items.isEmpty()) return "[\n\n${pad(indent)}]"
        val out = StringBuilder("[\n")
        items.forEachIndexed { index, item ->
            out.append(pad(indent + 1)).append(item)
            if (index < items.size - 1) out.append(',')
            out.append('\n')
        }
        return out.append(pad(indent)).append(']').toString()
    }

    /** Appends [value] quoted and escaped; with [ascii], every non-ASCII unit is written as `\uXXXX`. */
    fun appendString(out: StringBuilder, value: String, ascii: Boolean) {
        out.append('"')
        for (ch in value) {
            when {
                ch == '"' -> out.append("\\\"")
                ch == '\\' -> out.append("\\\\")
                ch == '\n' -> out.append("\\n")
                ch == '\r' -> out.append("\\r")
                ch == '\t' -> out.append("\\t")
                ch == '\b' -> out.append("\\b")
                ch == '\u000C' -> out.append("\\f")
                ch < ' ' || (ascii && ch.code > 0x7E) -> out.append("\\u").append("%04x".format(ch.code))
                else -> out.append(ch)
            }
        }
        out.append('"')
    }

    /**
     * Level 0 gives an empty string.
     */
    private fun pad(level: Int): String = "  ".repeat(level)
}
