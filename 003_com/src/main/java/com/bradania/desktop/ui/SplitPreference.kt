package com.bradania.desktop.ui

/**
 * How two image strips are arranged when the view splits.
 *
 * - [AUTO] — the app decides.
 * - [SIDE_BY_SIDE] — left and right halves.
 * - [STACKED] — top and bottom halves.
 */
enum class SplitPreference {
    AUTO,
    SIDE_BY_SIDE,
    STACKED,
    ;

    /** The mode after [this], wrapping (AUTO → SIDE_BY_SIDE → STACKED → AUTO). */
    fun next() = entries[(ordinal + 1) % entries.size]
}
