/*
 * Picks the route for each card sentence's translation and runs it there: the user's own key when
 * that is the active engine, otherwise the on-device reading engine. translateCardSentence asks
 * cardTranslationRoute first, calls the matching backend, and pairs the text with that route in a
 * TranslatedSelection, throwing IOException when nothing usable came back.
 */
@file:JvmName("CardTranslationKt")

package com.bradania.desktop.reader

import com.bradania.desktop.reading.PluginReadingEngine
import com.bradania.mendeley.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.translation.TranslatedSelection
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The route card translations take: the user's own key when it is the active
 * engine, this device otherwise.
 */
internal fun cardTranslationRoute(): Analytics.TranslationEngine =
    if (OwnKey.live?.activeEngine() == AIEngine.OWN_KEY) {
        Analytics.TranslationEngine.OWN_KEY
    } else {
        Analytics.TranslationEngine.THIS_DEVICE
    }

/** One sentence's translation through [cardTranslationRoute]. Throws
 *  [IOException] when no usable translation came back. */
internal suspend fun translateCardSentence(
    sentence: String,
    language: TranslationTargetLanguage,
): TranslatedSelection {
    // The route is read again for every sentence, so changing the active engine mid-run changes
    // the route for later sentences.
    val route = cardTranslationRoute()
    if (route == Analytics.TranslationEngine.OWN_KEY) {
        val clean = OwnKey.translation.translateText(sentence, language.english, null).trim()
        // Output that is only whitespace trims to empty and counts as a failure.
        if (clean.isEmpty()) throw IOException("empty")
        return TranslatedSelection(clean, route)
    }
    // runInterruptible moves the blocking engine call onto the IO dispatcher and interrupts its
    // thread if the coroutine is cancelled.
    val result = runInterruptible(Dispatchers.IO) {
        PluginReadingEngine.runUnit(
            TranslationUnitRun.Request(
                text = sentence,
                target = language,
            ),
        )
    }
    // A null result and one not marked as a translation both end in the same exception.
    val text = result?.takeIf { it.isTranslation }?.text ?: throw IOException("not translated")
    return TranslatedSelection(text, route)
}
