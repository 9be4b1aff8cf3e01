/*
 * Translates one card sentence. When an own-key setup exists and its own-key engine is active, it
 * uses that engine's text translation; otherwise it runs the reader's plugin unit on the IO
 * dispatcher. Both paths report failure with IOException instead of returning unusable text.
 */
@file:JvmName("CardTranslationKt")

package com.bradania.desktop.reader

import com.bradania.desktop.reading.PluginReadingEngine
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** One card sentence through the own-key engine when active, otherwise the reader's unit runner. */
suspend fun translateCardSentence(
    sentence: String,
    language: TranslationTargetLanguage,
): String {
    // A null live setup skips straight to the plugin path.
    OwnKey.live?.let { own ->
        if (own.activeEngine() == AIEngine.OWN_KEY) {
            // A reply that trims to nothing is treated as an error, not as a translation.
            return OwnKey.translation
                .translateText(sentence, language.english, null)
                .trim()
                .ifEmpty { throw IOException("empty") }
        }
    }
    // runInterruptible lets cancelling the caller's coroutine interrupt the blocking unit run.
    val result =
        runInterruptible(Dispatchers.IO) {
            PluginReadingEngine.runUnit(
                TranslationUnitRun.Request(
                    text = sentence,
                    target = language,
                ),
            )
        }
    // A null result and a non-translation result both throw.
    return result?.takeIf { it.isTranslation }?.text
        ?: throw IOException("not translated")
}
