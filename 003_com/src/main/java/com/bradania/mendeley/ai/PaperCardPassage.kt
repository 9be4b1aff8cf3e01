package com.bradania.mendeley.ai

import com.bradania.mendeley.export.SectionExtractor

/**
 * A chunk of the paper a sentence can point back to, found by its number.
 *
 * `canon` says what the paper itself called this section, or null when the
 * heading is unrecognised.
 */
data class PaperCardPassage(
    val number: Int,
    val page: Int,
    val text: String,
    val canon: SectionExtractor.Canon?,
) {
    /** True for a limitations section the paper itself named, or a passage
     *  whose words speak of limits. */
    val speaksOfLimits: Boolean
        get() = canon == SectionExtractor.Canon.LIMITATIONS ||
            PaperCardBuilder.mentionsLimits(text)
}
