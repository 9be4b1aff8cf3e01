package com.bradania.mendeley.ai

/**
 * Key facts about one paper.
 *
 * Every sentence names the passages it rests on. A field with no sentences reads as an empty list.
 */
data class PaperCard(
    val fields: Map<PaperCardField, List<PaperCardSentence>>,

    /** The numbered passages the sentences can cite. */
    val passages: List<PaperCardPassage>,

    /** Number of sentences dropped from the card. */
    val dropped: Int,

    val modelID: String,
) {
    /**
     * A field missing from the map reads as an empty list, so callers never handle null.
     */
    fun sentences(field: PaperCardField): List<PaperCardSentence> = fields[field].orEmpty()

    /**
     * A card whose fields are all empty counts as empty even when it has passages.
     */
    val isEmpty: Boolean get() = fields.values.all { it.isEmpty() }

    fun passage(number: Int): PaperCardPassage? = passages.firstOrNull { it.number == number }

    /** The passages cited by at least one sentence, in the order of [passages]. */
    val citedPassages: List<PaperCardPassage>
        get() {
            // Passage numbers repeated across sentences collapse into one set, so each cited
            // passage appears once.
            val cited = fields.values.flatten().flatMap { it.passages }.toSet()
            // Cited numbers with no matching passage are left out rather than reported.
            return passages.filter { it.number in cited }
        }
}
