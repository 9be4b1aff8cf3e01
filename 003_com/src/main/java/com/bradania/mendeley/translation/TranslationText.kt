package com.bradania.mendeley.translation

import java.text.BreakIterator

/**
 * Codepoint-level text predicates, trimming, splitting and grapheme
 * handling used by the translation code.
 */
object TranslationText {

    const val ICU_SPACE = "[\\t\\n\\f\\r\\p{Z}]"

    const val ICU_WORD = "[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d]"

    // ── whitespace and newline sets ───────────────────────────

    /** Tab, line breaks, NEL and the space separators. */
    fun isWhiteSpace(cp: Int): Boolean =
        cp in 0x09..0x0D || cp == 0x20 || cp == 0x85 || cp == 0xA0 || cp == 0x1680 ||
        cp in 0x2000..0x200A || cp == 0x2028 || cp == 0x2029 ||
        cp == 0x202F || cp == 0x205F || cp == 0x3000

    fun isNewline(cp: Int): Boolean =
        cp in 0x0A..0x0D || cp == 0x85 || cp == 0x2028 || cp == 0x2029

    /** Newlines plus every Z-category separator. */
    fun isWhitespaceOrNewline(cp: Int): Boolean = isNewline(cp) || isZ(cp)

    /** Tab plus space separators. */
    fun isFoundationWhitespace(cp: Int): Boolean =
        cp == 0x09 || Character.getType(cp) == Character.SPACE_SEPARATOR.toInt()

    /**
     * Only the Zs, Zl and Zp categories count; control characters such as tab are not included
     * here.
     */
    private fun isZ(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.SPACE_SEPARATOR.toInt(),
        Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt() -> true
        else -> false
    }

    // ── trimming ──────────────────────────────────────────────

    fun trimmed(text: String): String = trimBy(text) { isWhitespaceOrNewline(it) }

    fun trimmedSpaces(text: String): String = trimBy(text) { isFoundationWhitespace(it) }

    private fun trimBy(text: String, drop: (Int) -> Boolean): String {
        var start = 0
        while (start < text.length) {
            val cp = text.codePointAt(start)
            if (!drop(cp)) break
            // Advances by whole code points so a surrogate pair is never split.
            start += Character.charCount(cp)
        }
        var end = text.length
        while (end > start) {
            val cp = text.codePointBefore(end)
            if (!drop(cp)) break
            end -= Character.charCount(cp)
        }
        return text.substring(start, end)
    }

    // ── splitting ─────────────────────────────────────────────

    /** The non-empty runs between whitespace, in one pass. */
    fun words(text: String): List<String> {
        val out = ArrayList<String>()
        var start = -1
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Word splitting uses isWhiteSpace, which includes tab and the C0 line breaks but not
            // every Z-category code point.
            if (isWhiteSpace(cp)) {
                if (start >= 0) {
                    out.add(text.substring(start, i))
                    start = -1
                }
            } else if (start < 0) {
                start = i
            }
            i += Character.charCount(cp)
        }
        if (start >= 0) out.add(text.substring(start))
        return out
    }

    /**
     * The non-empty lines. A CRLF is one separator; an unpaired CR
     * is one of its own.
     */
    fun lines(text: String): List<String> {
        val out = ArrayList<String>()
        var start = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isNewline(cp)) {
                // Empty runs between adjacent newlines are dropped, so consecutive separators give
                // no empty strings.
                if (i > start) out.add(text.substring(start, i))
                // A CR directly followed by LF is skipped as one two-char separator, so CRLF never
                // yields an empty line between them.
                i += if (cp == 0x0D && i + 1 < text.length && text[i + 1].code == 0x0A) 2
                     else Character.charCount(cp)
                start = i
            } else i += Character.charCount(cp)
        }
        if (start < text.length) out.add(text.substring(start))
        return out
    }

    // ── grapheme clusters ─────────────────────────────────────

    /** One element per grapheme cluster. */
    fun graphemes(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        var start = 0
        forEachGraphemeEnd(text) { end ->
            out.add(text.substring(start, end))
            start = end
        }
        return out
    }

    /** The number of grapheme clusters. */
    fun count(text: String): Int {
        var n = 0
        forEachGraphemeEnd(text) { n++ }
        return n
    }

    /**
     * Moves [index] back to the start of the grapheme it falls in;
     * out-of-range indices are clamped.
     */
    fun graphemeStart(text: String, index: Int): Int {
        // Index 0 and the text length are always boundaries, and anything outside is clamped, e.g.
        // -3 gives 0.
        if (index <= 0 || index >= text.length) return index.coerceIn(0, text.length)
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        // Snap to the enclosing boundary first, then keep stepping back while that boundary sits
        // before a joining SARA AM, so the result matches forEachGraphemeEnd.
        var at = if (iterator.isBoundary(index)) index else iterator.preceding(index)
        while (at > 0 && ridesTheOneBefore(text, at)) {
            at = iterator.preceding(at)
        }
        return at
    }

    /**
     * Feeds the end offset of each grapheme to [action], skipping
     * boundaries before a Thai or Lao SARA AM so it joins the
     * character before it.
     */
    private fun forEachGraphemeEnd(text: String, action: (end: Int) -> Unit) {
        // BreakIterator would still report the end offset 0 for empty text; returning here keeps
        // count at 0.
        if (text.isEmpty()) return
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            // A boundary at the text end is always reported, so the last grapheme is never lost
            // even if the text ends before a SARA AM check applies.
            if (end >= text.length || !ridesTheOneBefore(text, end)) action(end)
            end = iterator.next()
        }
    }

    private fun ridesTheOneBefore(text: String, index: Int): Boolean {
        val c = text[index]
        // Only U+0E33 and U+0EB3 are joined to the preceding character; any other char at the
        // boundary keeps it.
        if (c != 'ำ' && c != 'ຳ') return false
        val before = text.codePointBefore(index)
        // After a control character or a line or paragraph separator, the SARA AM stays a grapheme
        // of its own.
        return Character.getType(before) != Character.CONTROL.toInt() &&
            before != 0x2028 && before != 0x2029
    }

    // ── case ──────────────────────────────────────────────────

    /** Lowercases each code point on its own. */
    fun lowercasedPerScalar(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Each code point is lowercased alone, so context-dependent mappings such as a final
            // sigma are not applied.
            val s = String(Character.toChars(cp)).lowercase()
            out.append(s)
            i += Character.charCount(cp)
        }
        return out.toString()
    }

    // ── category predicates ───────────────────────────────────

    fun isAlphabetic(cp: Int): Boolean = Character.isAlphabetic(cp)

    /** Nd, Nl and No. */
    fun isNumeric(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt() -> true
        else -> false
    }

    /** Alphabetic, marks, decimal digits, connector punctuation, ZWNJ and ZWJ. */
    fun isIcuWordCharacter(cp: Int): Boolean {
        if (Character.isAlphabetic(cp)) return true
        return when (Character.getType(cp)) {
            Character.NON_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.CONNECTOR_PUNCTUATION.toInt() -> true
        else -> cp == 0x200C || cp == 0x200D
        }
    }

    // ── query parsing ─────────────────────────────────────────

    /** Parses up to 9 ASCII digits; anything else gives null. */
    fun asciiInt(text: String): Int? {
        // Nine digits at most keeps the value below Int.MAX_VALUE, so toInt cannot overflow;
        // "999999999" parses, "1234567890" gives null.
        if (text.isEmpty() || text.length > 9) return null
        if (text.any { it !in '0'..'9' }) return null
        return text.toInt()
    }
}
