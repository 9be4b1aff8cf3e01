package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.translation.TranslationTargetLanguage
import java.util.concurrent.ConcurrentHashMap
import com.bradania.mendeley.ai.PaperCardField

/**
 * Helpers for translating a card: which sentences are worth sending, which
 * language they are written in, and whether reading the card in another
 * language is on offer at all.
 */
object PaperCardTranslation {
    /**
     * In-memory translations, keyed by [cacheKey]: the card and the target language.
     */
    val cache = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * The key changes whenever the card is regenerated (new timestamp or model), so stale
     * translations are never reused.
     */
    fun cacheKey(card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage): String =
        "${card.madeAtEpochSeconds}|${card.modelID}|${language.code}"

    /**
     * Every sentence the card shows, deduplicated but in order, so a sentence that
     * appears in several places is translated once.
     */
    fun sentences(card: PaperCard): List<String> = PaperCardField.entries
        .flatMap { field -> card.sentences(field).map { it.text } }
        .distinct()

    /**
     * The language the card's sentences are written in, detected from a sample of
     * them, or from the paper's passages when the sample is under 40 characters.
     */
    fun sourceLanguage(card: PaperCard): String {
        val sample = TranslationSourceLanguage.sample(sentences(card)).joinToString("\n")
        // A sample under 40 characters is too short to detect reliably, so the paper's own
        // passages decide instead.
        return if (sample.length < 40) {
            paperLanguage(card)
        } else {
            // Detection falls back to English when the sample gives no answer.
            TranslationSourceLanguage.detect(sample, "en")
        }
    }

    /**
     * The paper's language, detected from its passages in passage-number order.
     */
    fun paperLanguage(card: PaperCard): String = TranslationSourceLanguage.detect(
        card.passages.sortedBy { it.number }.map { it.text },
    )

    /**
     * Whether the card is worth translating into this language at all: it
     * must have sentences to translate, and must not already be in the reader's
     * language.
     */
    fun offers(card: PaperCard, language: TranslationTargetLanguage): Boolean = sentences(card).joinToString(" ").isNotBlank() &&
        !TranslationSourceLanguage.sameLanguage(sourceLanguage(card), language.code)
}
