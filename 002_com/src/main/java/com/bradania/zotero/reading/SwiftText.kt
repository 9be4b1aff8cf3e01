/*
 * Classifies Unicode code points the way Swift's Character and CharacterSet properties do, using
 * Java's Character tables, and trims strings by code point. Callers pass code points rather than
 * chars so that supplementary characters are judged whole. The Char extension is the one entry
 * that judges a single UTF-16 unit.
 */
package com.bradania.zotero.reading

/**
 * The character classes of the Swift reader, over Unicode code points, so that text rules shared
 * with it read the same characters as letters, numbers and white space.
 */
object SwiftText {
    /** Swift's `isNewline`: LF, VT, FF, CR, NEL and the line and paragraph separators. */
    fun isNewline(code: Int): Boolean = code in 0x0A..0x0D || code == 0x85 || code == 0x2028 || code == 0x2029

    /** Swift's `.whitespacesAndNewlines`: Unicode White_Space, newlines included. */
    fun isWhitespaceOrNewline(code: Int): Boolean =
        isNewline(code) || code == 0x09 || Character.getType(code) == Character.SPACE_SEPARATOR.toInt()

    /** [text] without the code points at either end that [drop] matches. */
    fun trim(text: String, drop: (Int) -> Boolean): String {
        var start = 0
        var end = text.length
        // Each step moves by the code point's char count, so a surrogate pair is tested and
        // dropped as one unit. start never passes end, so a text whose every code point is dropped
        // becomes an empty string.
        while (start < end && drop(text.codePointAt(start))) start += Character.charCount(text.codePointAt(start))
        while (end > start && drop(text.codePointBefore(end))) end -= Character.charCount(text.codePointBefore(end))
        return text.substring(start, end)
    }
}

/** Swift's `Character.isLetter`: the Unicode Alphabetic property. */
fun isSwiftLetter(code: Int): Boolean = Character.isAlphabetic(code)

/**
 * A lone surrogate char is passed on as its own code, which is not alphabetic.
 */
fun Char.isSwiftLetter(): Boolean = isSwiftLetter(code)

/** Swift's `Character.isNumber`: decimal digits, letter numbers (Ⅻ) and other numbers (½, ²). */
fun isSwiftNumber(code: Int): Boolean = when (Character.getType(code).toByte()) {
    Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER, Character.OTHER_NUMBER -> true
    else -> false
}

/** A Swift letter or number. */
fun isSwiftAlphanumeric(code: Int): Boolean = isSwiftLetter(code) || isSwiftNumber(code)
