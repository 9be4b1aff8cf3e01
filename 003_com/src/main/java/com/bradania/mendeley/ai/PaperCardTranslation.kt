package com.bradania.mendeley.ai

import com.bradania.mendeley.translation.TranslationTargetLanguage
import java.util.concurrent.ConcurrentHashMap

/**
 * A paper card's text, and a guess at whether it needs to be translated.
 */
object PaperCardTranslation {
    /**
     * Translations already fetched for a card.
     *
     * Keyed by the card's date, the model and the language, so a regenerated card
     * does not inherit these.
     */
    val cache = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Same card, model and language give the same key; a card remade later gets a new date and
     * misses.
     */
    fun cacheKey(card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage): String =
        "${card.madeAtEpochSeconds}|${card.modelID}|${language.code}"

    /**
     * The card's prose, deduplicated, in field order.
     */
    fun sentences(card: PaperCard): List<String> =
        PaperCardField.entries.flatMap { field ->
            card.sentences(field).map { it.text }
        }.distinct()

    /**
     * Whether the card's detected language differs from the target.
     *
     * A blank card says no; a card whose language cannot be detected says yes.
     */
    fun offers(card: PaperCard, language: TranslationTargetLanguage): Boolean {
        val text = sentences(card).joinToString(" ")
        if (text.isBlank()) return false

        // Undetected language counts as needing translation, so the offer is shown rather than
        // hidden.
        val english = NoteLanguage.dominant(text) ?: return true
        // Only the primary subtag is compared, so a target of "pt-BR" matches a card detected as
        // Portuguese.
        return primary(english) != language.code.substringBefore('-')
    }

    /**
     * Both Chinese scripts map to "zh", so a Traditional card is not offered a Simplified target.
     */
    private fun primary(english: String): String = when (english) {
        "Traditional Chinese", "Simplified Chinese" -> "zh"
        "Portuguese" -> "pt"
        "Norwegian Bokmål" -> "nb"
        else -> TranslationTargetLanguage.all.firstOrNull { it.english == english }
            ?.code?.substringBefore('-')
            ?: english.lowercase()
    }
}
