package com.bradania.desktop.reader

import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.translation.TranslationTargetLanguage

/**
 * Translates a margin-guide quote to the reader's target language through
 * [translateSelectionText]. A failed call or a blank translation yields
 * [ReadingGuideSession.QuoteTranslator.Outcome.Failed].
 */
internal suspend fun translateGuideQuote(
    quote: String,
    language: TranslationTargetLanguage,
): ReadingGuideSession.QuoteTranslator.Outcome = runCatching {
    // The two trailing arguments are passed as a never-cancel check and a no-op callback, so this
    // call runs to completion on its own; any exception becomes a null result below.
    translateSelectionText(quote, language, { false }, {})
}.getOrNull()
    ?.text?.trim()
    ?.takeIf(String::isNotEmpty)
    ?.let { ReadingGuideSession.QuoteTranslator.Outcome.Translated(it) }
    ?: ReadingGuideSession.QuoteTranslator.Outcome.Failed
