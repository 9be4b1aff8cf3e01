package com.bradania.desktop.reading

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * One document's text scale: `(+) 100% (-)` controls, `Ctrl`/`Cmd`
 * plus/minus/zero, and pinch.
 *
 * The stored scale is relative to the UI scale factor; the effective scale is
 * `clamp(relative * factor, [MIN], [maximum])`, so the relative band is
 * `[MIN]/factor .. [maximum]/factor`. The maximum rises with `factor`
 * (`max(MAX, 1.5 * factor)`, capped at [CEILING]). [SNAP] pulls values near
 * neutral back to exactly 1; [STEP] is one button press.
 */
object ReadingScale {

    /** Smallest effective scale. */
    const val MIN = 0.7f

    /**
     * Smallest effective maximum, reached at a UI factor of 1.
     */
    const val MAX = 2.2f

    /**
     * Hard effective ceiling.
     */
    const val CEILING = 4f

    /** Adjacent-notch distance for `(+)` / `(-)` and the keyboard shortcuts. */
    const val STEP = 0.1f

    /** A settled scale within this distance of neutral relative 1 collapses to it. */
    const val SNAP = 0.04f

    /**
     * Effective maximum for [factor]: 1.5 times the factor, at least [MAX]
     * and at most [CEILING].
     */
    fun maximum(factor: Float = 1f): Float =
        minOf(maxOf(MAX, factor * 1.5f), CEILING)

    /**
     * The factor the panes actually scale by: [relative] times the UI
     * [factor], clamped to [MIN]..[maximum]. A non-finite or non-positive
     * factor counts as 1 in the multiplication.
     */
    fun effective(relative: Float, factor: Float = 1f): Float =
        (relative * sane(factor)).coerceIn(MIN, maximum(factor))

    /** [value] clamped to the band and snapped to exact neutral near 1. */
    fun settled(value: Float, factor: Float = 1f): Float {
        // A NaN or infinite scale falls back to neutral instead of spreading through the clamp.
        if (value.isNaN() || value.isInfinite()) return 1f
        val saneFactor = sane(factor)
        // Clamp in effective terms, then return the equivalent relative value.
        val effectiveClamped = value.coerceIn(MIN / saneFactor, maximum(saneFactor) / saneFactor)
        // Snapping comes before rounding, so 0.97 through 1.03 all store exactly 1 and show 100%.
        if (abs(effectiveClamped - 1f) <= SNAP) return 1f
        // Round to two decimals so repeated float steps don't drift to 0.30000004.
        return (effectiveClamped * 100f).roundToInt() / 100f
    }

    /** One [STEP] larger, settled. */
    fun larger(current: Float, factor: Float = 1f): Float =
        settled(current + STEP, factor)

    /** One [STEP] smaller, settled. */
    fun smaller(current: Float, factor: Float = 1f): Float =
        settled(current - STEP, factor)

    /** Whether `(+)` / ctrl-plus would move at all. */
    fun canGrow(relative: Float, factor: Float = 1f): Boolean =
        larger(relative, factor) > relative

    /** Whether `(-)` / ctrl-minus would move at all. */
    fun canShrink(relative: Float, factor: Float = 1f): Boolean =
        smaller(relative, factor) < relative

    /** Human percent: 2.2 -> 220, 0.7 -> 70, 1 -> 100. */
    fun percent(scale: Float): Int = (scale * 100f).roundToInt()

    /**
     * Convert a stored scale that already included [factor] into the relative
     * representation. Non-finite and non-positive factors are treated as
     * neutral; the result is settled and clamped through [settled].
     */
    fun migrated(stored: Float, factor: Float): Float =
        settled(stored / sane(factor), factor)

    /** A usable multiplier, falling back to identity for junk inputs. */
    private fun sane(factor: Float): Float =
        if (factor.isFinite() && factor > 0f) factor else 1f
}
