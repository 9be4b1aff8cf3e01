/*
 * Extends CaptionLabel's companion with string helpers that derive label keys and normalise
 * spacing, and adds a test for labels whose word also appears in prose.
 */
package com.bradania.zotero.reading

import com.bradania.mendeley.reading.CaptionLabel

// The caption-label rules the estimator adds to [CaptionLabel]: keys of numbered labels, the
// entries of a list of floats, and the spacing the heading tests read text with.

private val LETTERED_NUMBER = Regex("[A-Za-z]")
/**
 * The pattern matches only when the whole number is Roman letters, so "iv" matches and "3a" does
 * not.
 */
private val ROMAN_NUMBER = Regex("^[IVXLCDMivxlcdm]+$")
/**
 * The lookahead rejects any digit further on, so this finds the last run of digits.
 */
private val LAST_INTEGER = Regex("(\\d+)(?!.*\\d)")

/**
 * [text] with every space and line-break character, NBSP and ideographic space included, written
 * as a plain space, so `\s` in the heading patterns matches them.
 */
fun CaptionLabel.Companion.spaced(text: String): String {
    // The input is returned unchanged when every whitespace character in it is already a plain
    // space.
    if (text.none { SwiftText.isWhitespaceOrNewline(it.code) && it != ' ' }) return text
    val out = StringBuilder(text.length)
    for (ch in text) out.append(if (SwiftText.isWhitespaceOrNewline(ch.code)) ' ' else ch)
    return out.toString()
}

/**
 * The key of the integer part of a dotted caption number — `figure-2` for `figure-2.1` — or null
 * when the key's number does not start with an integer.
 */
fun CaptionLabel.Companion.leadingIntegerKey(key: String): String? {
    val dash = key.indexOf('-')
    if (dash < 0) return null
    // Only the first dash counts, so "table-A3" leaves no leading digits and gives null.
    val digits = key.substring(dash + 1).takeWhile { it.isDigit() }
    return if (digits.isEmpty()) null else key.take(dash + 1) + digits
}

/** The key that follows [key] in a list: its last number plus one (`table-A3` gives `table-A4`). */
fun CaptionLabel.Companion.successorKey(key: String): String? {
    // For "figure-9" the match is "9" and the result is "figure-10". A key without digits, or with
    // digits too long for an Int, gives null.
    val number = LAST_INTEGER.find(key) ?: return null
    val next = number.value.toIntOrNull()?.plus(1) ?: return null
    return key.replaceRange(number.range, next.toString())
}

/**
 * The numbered labels [text] sets, in reading order: each label's key and the offset where its
 * label word starts.
 */
fun CaptionLabel.Companion.listEntries(text: String): List<Pair<String, Int>> =
    mentionMatches(text)
        .sortedBy { it.range.first }
        .mapNotNull { match ->
            val label = match.groups[1] ?: return@mapNotNull null
            // A match lacking either group is skipped rather than ending the list.
            val number = match.groups[2] ?: return@mapNotNull null
            key(label.value, number.value) to label.range.first
        }

/** Whether the caption's number carries a letter (`Figure 3a`, `Table S1`); Roman numerals do not count. */
fun CaptionLabel.Companion.captionNumberIsLettered(text: String): Boolean {
    val key = captionKey(text) ?: return false
    // Without a dash, substringAfter yields the whole key, and that is what gets tested.
    val number = key.substringAfter('-')
    // "S1" has a letter and is not Roman, so the result is true. "IV" is all Roman, so the result
    // is false.
    return LETTERED_NUMBER.containsMatchIn(number) && !ROMAN_NUMBER.matches(number)
}

/** Labels whose word is also an ordinary word of running text: algorithms and schemes. */
fun CaptionLabel.isAlsoSetInRunningText(): Boolean =
    this == CaptionLabel.ALGORITHM || this == CaptionLabel.SCHEME
