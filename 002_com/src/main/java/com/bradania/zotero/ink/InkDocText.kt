/*
 * Parses and writes JSON by hand, so numbers and booleans keep their exact text. Reader walks the
 * string once with its cursor "at", choosing obj, array, string or literal by the first character.
 * write walks the resulting maps and lists back to compact text. readingBuckets builds on both: it
 * reads a document and re-serializes each reading entry and its identities so they can be compared
 * as text. Key order survives because objects are read into LinkedHashMap.
 */
package com.bradania.zotero.ink

/**
 * The ink document read and written as plain JSON text, without rounding any
 * number: objects become ordered maps, arrays lists, strings strings, and every
 * other literal (numbers, true, false) a [Raw] holding its exact text, so a
 * value written back reads as the same bytes.
 */
object InkDocText {

    /** A literal kept as written: a number, true or false. */
    data class Raw(val text: String)

    /**
     * One entry of the document's `reading` array: its bucket number, the entry
     * written back as text, and the identity of the entry and of its basis as
     * JSON text, when present.
     */
    class Bucket(
        val bucket: Long,
        val text: String,
        val identity: String?,
        val basisIdentity: String?,
    )

    /** Parses [bytes] (UTF-8) into maps, lists, strings, [Raw] and null. */
    fun parse(bytes: ByteArray): Any? {
        val reader = Reader(String(bytes, Charsets.UTF_8))
        val value = reader.value()
        reader.skipSpace()
        /**
         * Only whitespace may follow the top-level value, so "{} x" throws instead of ignoring the
         * extra text.
         */
        if (!reader.atEnd()) throw IllegalArgumentException("trailing text at ${reader.at}")
        return value
    }

    /** Writes [value] back as compact JSON text, map entries in their order. */
    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    /** The `reading` entries of an ink document, in document order. */
    fun readingBuckets(doc: ByteArray): List<Bucket> {
        // A root that is not an object, or a reading that is not an array, gives no buckets; a
        // document that fails to parse still throws.
        val root = parse(doc) as? Map<*, *> ?: return emptyList()
        return (root["reading"] as? List<*>).orEmpty().mapNotNull { entry ->
            val map = entry as? Map<*, *> ?: return@mapNotNull null
            // bucket must be a bare integer literal: 3 passes, while 3.0 or the quoted "3" skips
            // the entry.
            val number = (map["bucket"] as? Raw)?.text?.toLongOrNull() ?: return@mapNotNull null
            // Identities are serialized with write, so two identities compare equal as text
            // exactly when their key order and literal text match.
            val basisIdentity = ((map["basis"] as? Map<*, *>)?.get("identity"))?.let { write(it) }
            Bucket(number, write(map), map["identity"]?.let { write(it) }, basisIdentity)
        }
    }

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is Raw -> out.append(value.text)
            is String -> quote(out, value)
            is Map<*, *> -> {
                out.append('{')
                var first = true
                // Keys are written with toString, so a non-String key in a map passed to write
                // still becomes a quoted string.
                for ((k, v) in value) {
                    if (!first) out.append(',')
                    first = false
                    quote(out, k.toString())
                    out.append(':')
                    append(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                var first = true
                for (v in value) {
                    if (!first) out.append(',')
                    first = false
                    append(out, v)
                }
                out.append(']')
            }
            is Array<*> -> append(out, value.asList())
            is Boolean, is Number -> out.append(value.toString())
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000c' -> out.append("\\f")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var at = 0

        fun atEnd() = at >= s.length

        fun skipSpace() {
            // isWhitespace is broader than JSON's four whitespace characters, so Unicode spaces
            // between tokens are accepted too.
            while (at < s.length && s[at].isWhitespace()) at++
        }

        fun value(): Any? {
            skipSpace()
            if (atEnd()) throw IllegalArgumentException("unexpected end")
            // Any other first character, including "-", digits, t, f and n, is read as a literal.
            return when (s[at]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                else -> literal()
            }
        }

        private fun obj(): Map<String, Any?> {
            at++
            val out = LinkedHashMap<String, Any?>()
            skipSpace()
            // The empty object is handled before the loop because the loop requires a key first,
            // so "{,}" throws.
            if (s.getOrNull(at) == '}') { at++; return out }
            while (true) {
                skipSpace()
                if (s.getOrNull(at) != '"') throw IllegalArgumentException("key expected at $at")
                val key = string()
                skipSpace()
                if (s.getOrNull(at) != ':') throw IllegalArgumentException("':' expected at $at")
                at++
                out[key] = value()
                skipSpace()
                when (s.getOrNull(at)) {
                    ',' -> at++
                    '}' -> { at++; return out }
                    else -> throw IllegalArgumentException("',' or '}' expected at $at")
                }
            }
        }

        private fun array(): List<Any?> {
            at++
            val out = ArrayList<Any?>()
            skipSpace()
            // "[]" returns at once. A trailing comma, as in "[1,]", reaches value() at "]", which
            // literal rejects as empty.
            if (s.getOrNull(at) == ']') { at++; return out }
            while (true) {
                out.add(value())
                skipSpace()
                when (s.getOrNull(at)) {
                    ',' -> at++
                    ']' -> { at++; return out }
                    else -> throw IllegalArgumentException("',' or ']' expected at $at")
                }
            }
        }

        private fun string(): String {
            at++
            val out = StringBuilder()
            while (true) {
                if (atEnd()) throw IllegalArgumentException("unterminated string")
                val c = s[at++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        val e = s.getOrNull(at++) ?: throw IllegalArgumentException("bad escape")
                        // Unknown escape letters fall to the else branch and append the letter
                        // itself, which covers \", \\ and \/.
                        when (e) {
                            'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                            'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                            'u' -> {
                                out.append(s.substring(at, at + 4).toInt(16).toChar())
                                at += 4
                            }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun literal(): Any? {
            val start = at
            // A literal runs to the next delimiter or ASCII whitespace and keeps its exact text,
            // so 1.50e+3 stays that string and does not become 1500.
            while (at < s.length && s[at] !in ",]} \t\r\n") at++
            val text = s.substring(start, at)
            if (text.isEmpty()) throw IllegalArgumentException("value expected at $start")
            // Only null becomes a Kotlin null; true and false stay Raw like numbers, so write
            // reproduces them verbatim.
            return if (text == "null") null else Raw(text)
        }
    }
}
