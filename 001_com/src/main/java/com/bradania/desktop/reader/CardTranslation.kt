package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.reading.PluginReadingEngine
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyMessage
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.ai.PaperCardTranslation
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.translation.TranslatedSelection
import com.bradania.mendeley.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * The translation of the card being read.
 *
 * The card body is split into [PaperCardTranslation.sentences], each sentence is translated through
 * [translateOne], and the finished map is cached under [PaperCardTranslation.cacheKey]. Switching the translation
 * on goes through the translation paywall [gate].
 */
class CardTranslation(
    private val scope: CoroutineScope,
    private val translateOne: suspend (String, TranslationTargetLanguage) -> TranslatedSelection =
        ::translateCardSentence,
    private val gate: () -> Boolean = {
        Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION)
    },
) {
    var shown by mutableStateOf(false)
        private set

    /** Sentence → translation. Grows as each sentence lands, so the translation appears progressively. */
    var translations by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    var busy by mutableStateOf(false)
        private set

    var failed by mutableStateOf(false)
        private set

    /** The provider's failure message for the last failed translation; null otherwise. */
    var providerFailure by mutableStateOf<OwnKeyMessage?>(null)
        private set

    private var job: Job? = null

    /** The cache key the current translation was made for; null after [hide]. */
    private var madeFor: String? = null

    /**
     * Switch the translation on, or off.
     *
     * Switching on asks the paywall first; switching off never asks.
     */
    fun toggle(on: Boolean, card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage) {
        if (!on) {
            hide()
            return
        }
        // When the paywall refuses, nothing changes: shown stays as it was and nothing loads.
        if (!gate()) return
        shown = true
        load(card, language)
    }

    /** Translate [card] as well, but only while the translation is shown. */
    fun follow(card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage) {
        // While hidden nothing is translated, so moving between cards costs no calls until the
        // translation is switched on.
        if (shown) load(card, language)
    }

    /** Switch the translation off, cancelling any translation still running and clearing its state. */
    fun hide() {
        shown = false
        job?.cancel()
        job = null
        // Clearing madeFor makes the next toggle on load again, even for the same card and
        // language.
        madeFor = null
        busy = false
        failed = false
        providerFailure = null
    }

    private fun load(card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage) {
        val key = PaperCardTranslation.cacheKey(card, language)
        // Already translated or translating for this card and this language.
        if (key == madeFor) return
        // The earlier run is cancelled before madeFor changes, so its late sentences cannot land
        // under the new card.
        job?.cancel()
        madeFor = key
        failed = false
        providerFailure = null

        // A cached map shows at once with busy off, and no job is started.
        val cached = PaperCardTranslation.cache[key]
        if (cached != null) {
            translations = cached
            busy = false
            return
        }

        // Back to English while the new card's own text is fetched — without this the map of the card read first
        // would sit under the new title until the first sentence arrives.
        translations = emptyMap()
        busy = true
        job = scope.launch {
            val made = LinkedHashMap<String, String>()
            // Which engine actually translated, for the sentences that landed. Cancellation is rethrown and is not
            // counted as a failure.
            var engine: Analytics.TranslationEngine? = null
            // Stays true unless a sentence throws, so a card with no sentences still settles and
            // caches an empty map.
            var settled = true
            try {
                for (sentence in PaperCardTranslation.sentences(card.card)) {
                    val one = translateOne(sentence, language)
                    made[sentence] = one.text
                    engine = one.engine
                    // A fresh copy is published each time, so the state sees a new map and the
                    // text refreshes after every sentence.
                    translations = made.toMap()
                }
            } catch (e: CancellationException) {
                // Cancellation must pass through untouched; if the general catch below took it, a
                // card switched away from would be marked failed and show a provider message.
                throw e
            } catch (e: Exception) {
                settled = false
                providerFailure = OwnKeyMessage.behind(e)
            }
            // Only a translation that ran through every sentence is cached and reported.
            if (settled) {
                // A partial map is never cached, so a failed card is translated again from the
                // start the next time it is loaded.
                PaperCardTranslation.cache[key] = made.toMap()
                val route = engine
                // Nothing is reported for an empty card, since no engine ran and route stays null.
                if (route != null && made.isNotEmpty()) {
                    Analytics.translationRan(Analytics.TranslationSurface.CARD, route)
                }
            }
            // Set after the loop, so failed turns true only once the run has stopped, never while
            // sentences are still arriving.
            failed = !settled
            busy = false
        }
    }
}

/**
 * The engine that translates a card: the user's own key when it is the active engine, otherwise this device.
 */
internal fun cardTranslationRoute(): Analytics.TranslationEngine =
    if (OwnKey.live?.activeEngine() == AIEngine.OWN_KEY) Analytics.TranslationEngine.OWN_KEY
    else Analytics.TranslationEngine.THIS_DEVICE

/**
 * One card sentence, in the language the user chose — a call to the user's own model when that is the active
 * engine, or a translation run on this device through [PluginReadingEngine].
 */
internal suspend fun translateCardSentence(
    sentence: String,
    language: TranslationTargetLanguage,
): TranslatedSelection {
    val route = cardTranslationRoute()
    if (route == Analytics.TranslationEngine.OWN_KEY) {
        // A blank answer is a failure.
        val text = OwnKey.translation.translateText(sentence, language.english, null).trim()
        // An answer that is empty after trimming throws, which the caller treats as a failed
        // translation instead of caching a blank sentence.
        if (text.isEmpty()) throw IOException("empty")
        return TranslatedSelection(text, route)
    }
    val result =
        runInterruptible(Dispatchers.IO) {
            PluginReadingEngine.runUnit(
                TranslationUnitRun.Request(
                    text = sentence,
                    target = language,
                ),
            )
        }
    return TranslatedSelection(
        text = result?.takeIf { it.isTranslation }?.text
            ?: throw IOException("not translated"),
        engine = route,
    )
}
