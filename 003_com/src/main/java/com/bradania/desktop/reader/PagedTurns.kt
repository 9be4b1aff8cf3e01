package com.bradania.desktop.reader

import kotlin.math.abs

/**
 * Paged-mode wheel → turn accounting: how much scroll must accumulate past the end of a
 * page before it turns, and a short rest after a turn during which further scroll is
 * dropped. A direction reversal drains the carry, and any residue is dropped after a turn.
 */
internal class PagedTurns(
    private val notch: Float = 1f,
    private val restNanos: Long = 180_000_000L,
) {
    private var past = 0f
    private var lastTurn = Long.MIN_VALUE

    /** Account a wheel [delta]; true when this notch should turn. */
    fun pastEnd(delta: Float, nowNanos: Long): Boolean {
        if (delta == 0f) return false
        // A sign change drops the opposite carry first, so reversing direction never cancels
        // toward a turn.
        if (past != 0f && (past > 0f) != (delta > 0f)) past = 0f
        past += delta
        if (abs(past) < notch) return false
        // Long.MIN_VALUE marks no turn yet, so the first full notch always turns.
        if (lastTurn != Long.MIN_VALUE && nowNanos - lastTurn < restNanos) {
            // Scroll reaching a notch during the rest is discarded, not saved for later.
            past = 0f
            return false
        }
        past = 0f
        lastTurn = nowNanos
        return true
    }

    fun reset() {
        past = 0f
    }
}
