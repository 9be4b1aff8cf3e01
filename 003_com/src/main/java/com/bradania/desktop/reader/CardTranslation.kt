package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.ai.OwnKeyMessage
import com.bradania.mendeley.ai.PaperCardSidecar.SidecarCard
import com.bradania.mendeley.ai.PaperCardTranslation
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.translation.TranslationTargetLanguage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Translations of a card's sentences. `gate` is evaluated when the toggle turns on; if it refuses,
 * the card stays in the off state.
 *
 * `translateOne` is injectable and defaulted to [translateCardSentence].
 */
class CardTranslation(
    private val scope: CoroutineScope,
    private val translateOne: suspend (String, TranslationTargetLanguage) -> String =
        ::translateCardSentence,
    private val gate: () -> Boolean = {
        Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION)
    },
) {
    var shown by mutableStateOf(false)
        private set

    /** sentence → translation; only finished sentences. */
    var translations by mutableStateOf(mapOf<String, String>())
        private set

    var busy by mutableStateOf(false)
        private set

    var failed by mutableStateOf(false)
        private set

    /** The configured-provider failure for an engine-backed translation. */
    var providerFailure by mutableStateOf<OwnKeyMessage?>(null)
        private set

    private var job: Job? = null
    private var madeFor: String? = null

    /** The toggle: turning it on gates and translates; turning it off hides (cache stays warm). */
    fun toggle(
        on: Boolean,
        card: SidecarCard,
        language: TranslationTargetLanguage,
    ) {
        if (!on) return hide()
        // A refused gate leaves shown false, so follow will not translate behind the paywall.
        if (!gate()) return
        shown = true
        load(card, language)
    }

    /** Language changed while shown: translate the new target (cached per language). */
    fun follow(
        card: SidecarCard,
        language: TranslationTargetLanguage,
    ) {
        if (shown) load(card, language)
    }

    /** Hidden: no work, but results stay cached for the next show. */
    fun hide() {
        shown = false
        job?.cancel()
        job = null
        madeFor = null
        busy = false
        failed = false
        providerFailure = null
    }

    private fun load(
        card: SidecarCard,
        language: TranslationTargetLanguage,
    ) {
        val key = PaperCardTranslation.cacheKey(card, language)
        // A repeat call for the same card and language keeps the running or finished work;
        // clearing madeFor in hide is what lets a later show reload.
        if (key == madeFor) return
        job?.cancel()
        madeFor = key
        failed = false
        providerFailure = null
        // A cache hit finishes synchronously, so busy must be cleared here in case a cancelled job
        // left it set.
        PaperCardTranslation.cache[key]?.let {
            translations = it
            busy = false
            return
        }
        // Cleared before launching so the pane never shows another language's sentences while the
        // new ones arrive.
        translations = emptyMap()
        busy = true
        job =
            scope.launch {
                val made = mutableMapOf<String, String>()
                var ok = true
                try {
                    for (sentence in PaperCardTranslation.sentences(card.card)) {
                        made[sentence] = translateOne(sentence, language)
                        // A fresh copy each time so Compose sees a new map value; mutating made in
                        // place would not notify observers.
                        translations = made.toMap() // the pane fills in as sentences finish
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation must propagate rather than count as a failure, so a superseded
                    // job never sets failed or writes the cache.
                    throw cancelled
                } catch (e: Exception) {
                    ok = false
                    providerFailure = OwnKeyMessage.behind(e)
                }
                // Only a complete run is cached; a partial map from a failed run would otherwise
                // be served as finished on the next show.
                if (ok) PaperCardTranslation.cache[key] = made.toMap()
                failed = !ok
                busy = false
            }
    }
}
