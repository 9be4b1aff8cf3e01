package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.ai.PaperCardTranslation
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.translation.TranslatedSelection
import com.bradania.zotero.translation.TranslationTargetLanguage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The bilingual gloss mode for the card panel.
 *
 * Sentences are translated one at a time, so the panel fills in as each line
 * lands. Pairs come from [PaperCardTranslation]. One batch runs at a time:
 * new card → cancel and go. The paywall [gate] is consulted when the toggle
 * is turned on.
 */
class CardTranslation(
    private val scope: CoroutineScope,
    /** One sentence's translation, or a throw — reader-side engine call in
     *  production, injectable so a test stubs sentences without an
     *  engine. */
    private val translateOne: suspend (String, TranslationTargetLanguage) -> TranslatedSelection = ::translateCardSentence,
    /** The paywall gate, consulted when the toggle is turned on. */
    private val gate: () -> Boolean = { Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION) },
) {
    // Only toggle and hide change this; follow reads it to decide whether to translate.
    var shown by mutableStateOf(false)
        private set

    /** Sentence → its translation, accumulated as each line lands. */
    var translations by mutableStateOf<Map<String, String>>(emptyMap())
        internal set

    var busy by mutableStateOf(false)
        internal set

    /** Whether the last run stopped on an error. */
    var failed by mutableStateOf(false)
        internal set

    /** The message derived from the error that stopped the last run, if any;
     *  null otherwise. */
    var providerFailure by mutableStateOf<OwnKeyMessage?>(null)
        internal set

    /** The in-flight batch — one at a time, so a card switch cancels and goes. */
    private var job: Job? = null

    /** The cache key the visible translations (and the current or settled run)
     *  belong to. Cleared by [hide]. */
    private var madeFor: String? = null

    /**
     * The panel toggle. Turning it on consults [gate], then shows and pulls
     * the translations; turning it off stops a run in flight.
     */
    fun toggle(on: Boolean, card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage) {
        if (!on) {
            hide()
        } else if (gate()) {
            shown = true
            load(card, language)
        }
    }

    /**
     * The card selection moved. With the panel on, translate the newly
     * selected card; with it off, do nothing.
     */
    fun follow(card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage) {
        if (shown) load(card, language)
    }

    /** Stop translating and drop the shown run. */
    fun hide() {
        // Clearing madeFor makes the next toggle on rerun or reread the cache even for the same
        // card.
        shown = false
        job?.cancel()
        job = null
        madeFor = null
        busy = false
        failed = false
        providerFailure = null
    }

    /**
     * Translate [card]'s bilingual pairs into [language], reusing a cached run
     * when there is one. A card with no pairs (a single-language source)
     * settles to an empty translation map without a request.
     */
    private fun load(card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage) {
        val key = PaperCardTranslation.cacheKey(card, language)
        // The same card and language again is a no-op, so a repeated follow or toggle never
        // restarts or cancels a run in flight.
        if (key == madeFor) return
        // Cancel before switching madeFor, so a late sentence from the old card cannot write into
        // the new card's map.
        job?.cancel()
        madeFor = key
        failed = false
        providerFailure = null
        // A cached run, including an empty one from a card with no pairs, shows at once with no
        // request.
        PaperCardTranslation.cache[key]?.let {
            // Placed whole from the cache: nothing ran and nothing landed, so
            // there is nothing to meter.
            translations = it
            busy = false
            return
        }
        // Clear before launching so the panel never shows the previous card's lines while the new
        // batch starts.
        translations = emptyMap()
        busy = true
        job = scope.launch {
            var engine: Analytics.TranslationEngine? = null
            var ok = true
            val made = buildMap {
                try {
                    for (pair in PaperCardTranslation.sentences(card.card)) {
                        val one = translateOne(pair, language)
                        put(pair, one.text)
                        engine = one.engine
                        // Publish a snapshot after each sentence; the builder itself stays private
                        // to this run.
                        translations = toMap()
                    }
                } catch (e: CancellationException) {
                    // Rethrow cancellation so a card switch or hide ends the coroutine instead of
                    // being reported as a provider failure.
                    throw e
                } catch (e: Exception) {
                    // The first failing sentence stops the batch; lines already placed stay
                    // visible but nothing is cached.
                    ok = false
                    providerFailure = OwnKeyMessage.behind(e)
                }
            }
            // Only a run that went through whole is cached and counted.
            if (ok) {
                PaperCardTranslation.cache[key] = made.toMap()
            }
            // An empty card is cached but not metered, since no engine call ran and engine stays
            // null.
            if (ok && made.isNotEmpty()) {
                engine?.let { Analytics.translationRan(Analytics.TranslationSurface.CARD, it) }
            }
            // Set last so busy and failed flip together once the run has settled.
            failed = !ok
            busy = false
        }
    }
}
