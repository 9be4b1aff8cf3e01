package com.bradania.mendeley.ai

/**
 * The words shown on the cards and in the shared table. The defaults are English.
 */
data class PaperCardLabels(
    val indexTitle: String = "Literature review table",
    val paper: String = "Paper",
    val authors: String = "Authors",
    val year: String = "Year",
    val card: String = "Card",
    val passages: String = "Passages the card cites",
    val failed: String = "Papers that could not be read",
    /**
     * The provenance line for a card written on this device. The placeholder is the name of the
     * model that wrote it.
     */
    val provenance: String =
        "Written on this device by %1\$s from the paper’s own paragraphs. Every sentence cites " +
            "them and was checked against them; a field the paper does not state is left empty.",
    /** The provenance line used when the model runs on the user's own API key. */
    val provenanceOwnKey: String =
        "Written by the AI %1\$s (your own API key) from the paper’s own paragraphs. Every " +
            "sentence cites them and was checked against them; a field the paper does not state is " +
            "left empty.",
    val page: String = "p. %1\$s",
    val fields: Map<PaperCardField, String> = mapOf(
        PaperCardField.QUESTION to "Research question",
        PaperCardField.METHOD to "Method",
        PaperCardField.DATA to "Data / sample",
        PaperCardField.FINDINGS to "Findings",
        PaperCardField.LIMITATIONS to "Stated limitations",
    ),
) {
    /**
     * A field with no label in the map falls back to its key rather than failing.
     */
    fun name(field: PaperCardField): String = fields[field] ?: field.key

    /**
     * Pages are counted from zero here but shown from one, so page 0 renders as "p. 1".
     */
    fun pageText(page: Int): String = this.page.replace(PLACEHOLDER, (page + 1).toString())

    /**
     * Own-key model IDs get the wording that mentions the user's API key; every placeholder is
     * replaced with the model ID.
     */
    fun provenanceText(modelID: String): String =
        (if (AIOrigin.isOwnKey(modelID)) provenanceOwnKey else provenance)
            .replace(PLACEHOLDER, modelID)

    companion object {
        // Written with an escaped dollar sign, so this is the literal text "%1$s", matched by
        // plain replace rather than by format.
        const val PLACEHOLDER = "%1\$s"

        val ENGLISH = PaperCardLabels()
    }
}
