/*
 * Prepares translation input text. normalized gives one canonical form: NFC, unified line ends,
 * invisible break characters removed and spaces collapsed. prepare pairs that text with its
 * formula masks, while plain returns the normalized text alone.
 */
package com.bradania.mendeley.translation

import java.text.Normalizer

/**
 * The text a translation model is given: normalized the same way for every engine, with any
 * formulas parked behind their markers.
 */
object TranslationModelInput {

    /** The model input of a unit: [text] with [masks] parked behind its markers. */
    data class Prepared(val text: String, val masks: List<String>) {
        /** The input carries parked formulas. */
        val isMasked: Boolean get() = masks.isNotEmpty()
    }

    /**
     * Tabs, no-break and typographic spaces all count as horizontal space; line ends are not
     * included, so paragraph breaks survive.
     */
    private val HORIZONTAL_SPACE = Regex("[\\t\\u00A0\\u2000-\\u200A\\u202F\\u205F\\u3000 ]+")
    private val SPACE_AROUND_NEWLINE = Regex(" *\\n *")

    /**
     * NFC text with Windows and old Mac line ends made `\n`, soft hyphens and zero-width spaces
     * dropped, runs of horizontal space made one space, and the ends trimmed.
     */
    fun normalized(text: String): String {
        val nfc = Normalizer.normalize(text, Normalizer.Form.NFC)
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\u00AD", "")
            .replace("\u200B", "")
        // Horizontal runs are collapsed first, so only single spaces remain around each newline:
        // "a \t\n  b" becomes "a \n b" and then "a\nb".
        return nfc.replace(HORIZONTAL_SPACE, " ").replace(SPACE_AROUND_NEWLINE, "\n").trim()
    }

    /** The masked input of [maskedText], whose markers stand for [masks]. */
    fun prepare(maskedText: String, masks: List<String>): Prepared = Prepared(normalized(maskedText), masks)

    /** The input of a pass without masks: the source text, normalized. */
    fun plain(text: String): String = normalized(text)
}
