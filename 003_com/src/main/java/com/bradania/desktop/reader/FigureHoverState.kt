/*
 * Controls which figure hover card is visible by delaying pointer reports with coroutines. over()
 * starts a delayed show and cancels any earlier one. A null report or leaving the card starts a
 * delayed hide that checks the card flag again before clearing. All jobs run on the given scope
 * and share the pending, shown and overCard fields.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dwell-driven state for the figure hover card. [over] is called every time the pointer's target
 * changes (a marker entered, or the pointer left every marker → null):
 *  - settling on a target for [DWELL_MILLIS] shows it;
 *  - gliding marker-to-marker re-targets after the much shorter [SWITCH_MILLIS];
 *  - leaving the shown target (or all markers) schedules a hide of [LINGER_MILLIS], which
 *    the card cancels through [overCard] when the pointer reaches it.
 */
@Stable
class FigureHoverState(private val scope: CoroutineScope) {
    /** The target currently shown, or null for none. Drive the card off this. */
    var shown by mutableStateOf<FigureHoverTarget?>(null)
        private set

    /**
     * Target whose show job is still waiting, so a repeated report for it returns early instead of
     * restarting the wait.
     */
    private var pending: FigureHoverTarget? = null
    private var showJob: Job? = null
    private var hideJob: Job? = null
    private var overCard = false

    /**
     * The key leaves out the anchor, so the same mention reported with moved bounds counts as the
     * same target.
     */
    private fun key(target: FigureHoverTarget) = target.pageIndex to target.mention

    /** Report the target currently under the pointer (null = none). */
    fun over(target: FigureHoverTarget?) {
        // Already showing this one — just keep it.
        if (target != null && key(target) == shown?.let(::key)) {
            // Cancelling the hide keeps the card when the pointer comes back to its marker within
            // the linger window.
            hideJob?.cancel()
            showJob?.cancel()
            pending = null
            return
        }
        if (target == null) {
            // Over nothing: stop any pending show, and schedule the hide — unless the pointer
            // is over the card.
            showJob?.cancel()
            pending = null
            scheduleHide()
            return
        }
        if (key(target) == pending?.let(::key)) return // already waiting on it
        pending = target
        showJob?.cancel()
        showJob = scope.launch {
            // With nothing shown the wait is 120 ms; moving from a shown card to a new marker
            // waits only 80 ms.
            delay(if (shown != null) SWITCH_MILLIS else DWELL_MILLIS)
            hideJob?.cancel()
            // A new card starts with the pointer off it, so a later null report can schedule its
            // hide.
            overCard = false
            shown = target
            pending = null
        }
    }

    /** Report whether the pointer is over the card; leaving it starts the linger hide. */
    fun overCard(inside: Boolean) {
        overCard = inside
        if (inside) {
            hideJob?.cancel()
        } else {
            scheduleHide()
        }
    }

    /** Hide immediately. */
    fun dismiss() {
        showJob?.cancel()
        hideJob?.cancel()
        pending = null
        overCard = false
        shown = null
    }

    /**
     * Does nothing when no card is shown or the pointer is on the card; otherwise it restarts the
     * 320 ms countdown.
     */
    private fun scheduleHide() {
        if (shown != null && !overCard) {
            hideJob?.cancel()
            hideJob = scope.launch {
                delay(LINGER_MILLIS)
                // Checked again after the delay because overCard(true) may have arrived during the
                // wait.
                if (!overCard) shown = null
            }
        }
    }

    companion object {
        /** Dwell before showing the first time. */
        const val DWELL_MILLIS = 120L
        /** Re-targeting while already showing. */
        const val SWITCH_MILLIS = 80L
        /** Grace window for reaching the card after leaving the marker. */
        const val LINGER_MILLIS = 320L
    }
}
