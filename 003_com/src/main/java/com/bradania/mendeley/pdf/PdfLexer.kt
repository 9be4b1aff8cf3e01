/*
 * Scans a byte range and turns PDF syntax into PdfObj values, or into flat tokens through
 * nextToken. readObject is the entry point: it skips whitespace and % comments, dispatches on the
 * first byte to a dictionary, string, array, name or bare word, and recurses for nested values
 * with a depth counter capped by MAX_DEPTH. Every method shares the mutable cursor pos and
 * advances it past what it consumes; refAfter is the only one that puts pos back when its
 * lookahead fails. Strings are returned as raw bytes with their delimiters still in place.
 */
package com.bradania.mendeley.pdf

/**
 * Low-level scanner for PDF syntax. Tokenises raw bytes into PDF objects.
 *
 * Offsets are byte indices into [bytes]; scanning stops at [end].
 */
internal class PdfLexer(val bytes: ByteArray, var pos: Int = 0, private val end: Int = bytes.size) {

    /**
     * Reading atEnd skips whitespace and comments first, so as a side effect it moves pos to the
     * start of the next token.
     */
    val atEnd: Boolean get() { skipWhite(); return pos >= end }

    fun skipWhite() {
        while (pos < end) {
            // The byte is masked to 0..255 because Kotlin's Byte is signed.
            val b = bytes[pos].toInt() and 0xFF
            when {
                isWhite(b) -> pos++
                b == '%'.code -> // comment to end of line
                    while (pos < end && bytes[pos] != '\n'.code.toByte() && bytes[pos] != '\r'.code.toByte()) pos++
                else -> return
            }
        }
    }

    /**
     * peek never advances pos, and it returns -1 past end; callers treat -1 as end of data.
     */
    private fun peek(offset: Int = 0): Int = if (pos + offset < end) bytes[pos + offset].toInt() and 0xFF else -1

    /** Reads a regular token word (digits, names of keywords like true/obj/stream, R). */
    fun regular(): String {
        // Stops at the first whitespace or delimiter byte, so if pos already sits on one the
        // result is an empty string, which readObject reports as an unexpected byte.
        val start = pos
        while (pos < end) {
            val b = bytes[pos].toInt() and 0xFF
            if (isWhite(b) || isDelimiter(b)) break
            pos++
        }
        return String(bytes, start, pos - start, Charsets.ISO_8859_1)
    }

    /** Parses a single PDF object at the current position, recognising indirect
     *  references of the form "num gen R". */
    fun readObject(depth: Int = 0): PdfObj {
        // Each array or dictionary level adds one to depth, so input nested more than 64 levels
        // deep throws here instead of exhausting the stack.
        if (depth > MAX_DEPTH) throw PdfSyntaxException("nesting too deep at $pos")
        skipWhite()
        val b = peek()
        if (b < 0) throw PdfSyntaxException("unexpected end of data")
        return when {
            // Two bytes of lookahead separate a dictionary's << from a hex string's single <.
            b == '<'.code && peek(1) == '<'.code -> readDict(depth)
            b == '<'.code -> PdfLiteral(hexString())
            b == '('.code -> PdfLiteral(literalString())
            b == '['.code -> {
                pos++
                val items = ArrayList<PdfObj>()
                while (true) {
                    skipWhite()
                    // The ] check comes before the end check, so [] yields an empty PdfArray.
                    if (peek() == ']'.code) { pos++; break }
                    if (peek() < 0) throw PdfSyntaxException("unterminated array")
                    items += readObject(depth + 1)
                }
                PdfArray(items)
            }
            b == '/'.code -> name()
            else -> {
                val startPos = pos
                val word = regular()
                when {
                    word.isEmpty() -> throw PdfSyntaxException("unexpected byte ${b.toChar()} at $startPos")
                    word == "true" || word == "false" || word == "null" -> PdfLiteral(word.toByteArray())
                    // An all-digit word may start "num gen R": "12 0 R" becomes PdfRef(12, 0),
                    // while "12 0 obj" restores pos just after 12 and yields PdfNumber("12").
                    word.all { it.isDigit() } -> {
                        // Could be an indirect reference "12 0 R" — look ahead.
                        val ref = refAfter(word)
                        ref ?: PdfNumber(word)
                    }
                    isNumber(word) -> PdfNumber(word)
                    else -> throw PdfSyntaxException("unexpected keyword $word at $startPos")
                }
            }
        }
    }

    private fun refAfter(first: String): PdfRef? {
        val save = pos
        skipWhite()
        val gen = regular()
        if (gen.isNotEmpty() && gen.all { it.isDigit() }) {
            skipWhite()
            // R counts only when it is followed by end of data, whitespace or a delimiter, so a
            // word such as Rx is not taken as a reference.
            if (peek() == 'R'.code && (peek(1) < 0 || isWhite(peek(1)) || isDelimiter(peek(1)))) {
                pos++
                val n = first.toIntOrNull()
                val g = gen.toIntOrNull()
                // toIntOrNull returns null for digit strings beyond Int range; the lookahead is
                // then undone and the first word stays a plain number.
                if (n != null && g != null) return PdfRef(n, g)
            }
        }
        pos = save
        return null
    }

    fun readDict(depth: Int = 0): PdfDict {
        // The caller must already have seen <<, since these two bytes are consumed without a
        // check.
        pos += 2 // consume <<
        val map = LinkedHashMap<String, PdfObj>()
        while (true) {
            skipWhite()
            if (peek() == '>'.code && peek(1) == '>'.code) { pos += 2; break }
            if (peek() < 0) throw PdfSyntaxException("unterminated dictionary")
            if (peek() != '/'.code) throw PdfSyntaxException("dictionary key expected at $pos")
            // Keys must be names. A repeated key overwrites the earlier value but keeps that key's
            // first position in the LinkedHashMap.
            val key = name().value
            val value = readObject(depth + 1)
            map[key] = value
        }
        return PdfDict(map)
    }

    fun name(): PdfName {
        pos++ // consume /
        val sb = StringBuilder()
        while (pos < end) {
            val b = bytes[pos].toInt() and 0xFF
            if (isWhite(b) || isDelimiter(b)) break
            // A #xx escape decodes to one char, so /A#20B gives "A B"; if the two bytes are not
            // hex, the # is kept as is.
            if (b == '#'.code && pos + 2 < end) {
                val hex = String(bytes, pos + 1, 2, Charsets.ISO_8859_1).toIntOrNull(16)
                if (hex != null) { sb.append(hex.toChar()); pos += 3; continue }
            }
            sb.append(b.toChar()); pos++
        }
        return PdfName(sb.toString())
    }

    /**
     * Counts nested parentheses, and a backslash skips the byte after it, so \) does not close the
     * string. The result includes the outer parentheses: (a(b)c) is returned whole.
     */
    fun literalString(): ByteArray {
        val start = pos
        pos++
        var depth = 1
        while (pos < end && depth > 0) {
            when (bytes[pos].toInt() and 0xFF) {
                '\\'.code -> pos++
                '('.code -> depth++
                ')'.code -> depth--
            }
            pos++
        }
        if (depth > 0) throw PdfSyntaxException("unterminated string at $start")
        return bytes.copyOfRange(start, pos)
    }

    /**
     * Scans to the first > and returns the bytes from < through > inclusive, without decoding the
     * hex digits.
     */
    fun hexString(): ByteArray {
        val start = pos
        while (pos < end && bytes[pos] != '>'.code.toByte()) pos++
        if (pos >= end) throw PdfSyntaxException("unterminated hex string at $start")
        pos++
        return bytes.copyOfRange(start, pos)
    }

    /** Bare keyword or delimiter token returned by [nextToken]. */
    data class Keyword(val word: String)

    /**
     * Unlike readObject, arrays are not built here: [ and ] come back as Keyword, other words such
     * as operators, true or R also come back as Keyword, numbers come back as PdfNumber, and null
     * marks the end; dictionaries are still parsed whole.
     */
    fun nextToken(): Any? {
        skipWhite()
        val b = peek()
        if (b < 0) return null
        return when {
            b == '<'.code && peek(1) == '<'.code -> readDict()
            b == '<'.code -> PdfLiteral(hexString())
            b == '('.code -> PdfLiteral(literalString())
            b == '['.code || b == ']'.code -> { pos++; Keyword(b.toChar().toString()) }
            b == '/'.code -> name()
            // Other delimiters are consumed as one-char keywords; otherwise regular() would return
            // an empty word without moving pos.
            isDelimiter(b) -> { pos++; Keyword(b.toChar().toString()) }
            else -> {
                val word = regular()
                if (isNumber(word)) PdfNumber(word) else Keyword(word)
            }
        }
    }

    companion object {
        private const val MAX_DEPTH = 64
        /**
         * Accepts an optional sign, then digits with an optional fraction or a leading-dot
         * fraction, e.g. 3, -3. and +.5; rejects 1e5 and a lone dot.
         */
        private val NUMBER = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)")
        fun isNumber(word: String) = NUMBER.matches(word)
    }
}
