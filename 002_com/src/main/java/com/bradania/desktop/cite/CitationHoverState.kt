/*
 * Decides when a citation card appears and disappears as the pointer moves between citation
 * markers and the card. Opening and closing are coroutines launched in the scope: showJob waits
 * out the dwell or switch delay before it sets shown, and hideJob waits out the linger before it
 * clears it. Each new event cancels the job it replaces. The overCard flag is read both when a
 * hide is scheduled and again when it fires.
 */
package com.bradania.desktop.cite

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.observability.Analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hover-to-show state machine for a citation card, driven by coroutine delays in the given
 * [CoroutineScope]. The composable feeds it `over(target)` / `overCard(inside)` / `dismiss()`
 * and renders [shown].
 *
 * Timing rules:
 * - **Dwell to open:** hovering a marker shows its card after [DWELL_MILLIS]. Once a card is up,
 *   moving to another marker opens its card after [SWITCH_MILLIS].
 * - **Linger to close:** leaving the marker *and* the card closes after [LINGER_MILLIS], so
 *   the pointer can glide from the underlined text into the card without it vanishing en route.
 */
@Stable
class CitationHoverState(private val scope: CoroutineScope) {
    /** The card currently on screen, or null. */
    internal var shown: CitationTarget? by mutableStateOf(null)
        /**
         * Only the state machine writes it; composables read it and recompose when it changes.
         */
        private set

    /**
     * Target waiting out its open delay; null once it is shown, cancelled or dismissed.
     */
    private var pending: CitationTarget? = null
    /**
     * At most one open delay runs at a time, because starting a new one cancels the old one.
     */
    private var showJob: Job? = null
    /**
     * At most one linger runs at a time.
     */
    private var hideJob: Job? = null
    /**
     * Tracks whether the pointer is inside the card; scheduleHide and the linger job both consult
     * it so a hover over the card never closes it.
     */
    private var overCard = false

    /** Pointer entered/left a marker (`null` = left it). */
    internal fun over(target: CitationTarget?) {
        // Re-entering the card we already show keeps it alive.
        if (target != null && target.key == shown?.key) {
            hideJob?.cancel()
            // Cancel a pending (not-yet-shown) switch too: the pointer is back on the
            // shown marker, so discard it rather than letting it pop a stale card.
            showJob?.cancel(); pending = null
            return
        }
        if (target == null) {
            // Pointer left the marker. Cancel the open-dwell and a pending (not-yet-open)
            // switch, and let the card linger so the pointer can glide into it.
            showJob?.cancel(); pending = null
            scheduleHide()
        } else {
            // Already heading to the marker we're switching to — avoid restarting the dwell on every tiny pointer move.
            if (target.key == pending?.key) return
            // Example: card A is shown and the pointer moves to marker B, so pending becomes B and
            // B replaces A after 120 ms. Moving back to A before then cancels the switch in the
            // first branch.
            pending = target
            showJob?.cancel()
            showJob = scope.launch {
                // Chosen when the delay starts: a card already up means 120 ms to retarget,
                // otherwise the full 280 ms dwell.
                delay(if (shown != null) SWITCH_MILLIS else DWELL_MILLIS)
                // A hide scheduled when the pointer left the old marker must not clear the new
                // card right after it appears.
                hideJob?.cancel()
                // The new card has not been entered yet, so a stale flag from the old card would
                // block its linger-close.
                overCard = false
                // Fire once per card we actually show (not per pointer enter).
                if (shown?.key != target.key) Analytics.featureUsed(Analytics.Feature.CITATION_HOVER)
                shown = target
                pending = null
            }
        }
    }

    /** Pointer entered/left the card itself. */
    fun overCard(inside: Boolean) {
        // Entering the card cancels a running linger. Leaving it starts one, which closes the card
        // after 320 ms unless the pointer comes back to the card or its marker.
        overCard = inside
        if (inside) hideJob?.cancel() else scheduleHide()
    }

    /** Hide immediately. */
    fun dismiss() {
        // Clearing pending means a later hover on the same marker starts a fresh dwell instead of
        // being ignored as already pending.
        showJob?.cancel(); hideJob?.cancel(); pending = null; overCard = false; shown = null
    }

    private fun scheduleHide() {
        // Nothing to hide, or the pointer sits in the card; no linger job is started in either
        // case.
        if (shown == null || overCard) return
        // A repeated hide request restarts the linger from zero instead of keeping the earlier
        // deadline.
        hideJob?.cancel()
        // The flag is checked again after the delay because the pointer may have entered the card
        // during the linger.
        hideJob = scope.launch { delay(LINGER_MILLIS); if (!overCard) shown = null }
    }

    companion object {
        /** Dwell before a card pops. */
        const val DWELL_MILLIS = 280L

        /** Retarget delay once a card is up and the pointer moves to the next marker. */
        const val SWITCH_MILLIS = 120L

        /** Grace so the pointer can glide from the underlined text into the card. */
        const val LINGER_MILLIS = 320L
    }
}
