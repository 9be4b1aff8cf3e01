package com.bradania.desktop.ui

/**
 * Lead/trail role swap for the split layout, kept pure.
 *
 * The stored fraction and each strip's floor are physical values; these convert them to and from
 * the lead-relative values when the roles are swapped.
 */
object SplitSwapRule {
    /** Stored fraction → the lead strip's share to render. */
    fun leadFraction(fraction: Float, swapped: Boolean) = if (swapped) 1f - fraction else fraction

    /** Lead-strip share, as dragged → the fraction to store. */
    fun fraction(leadFraction: Float, swapped: Boolean) = if (swapped) 1f - leadFraction else leadFraction

    /** Floor for the strip carrying the lead role. */
    fun <T> leadMin(swapped: Boolean, minFirst: T, minSecond: T) = if (swapped) minSecond else minFirst

    /** Floor for the strip carrying the trail role. */
    fun <T> trailMin(swapped: Boolean, minFirst: T, minSecond: T) = if (swapped) minFirst else minSecond

    /** The order strips render in. */
    fun shownOrder(swapped: Boolean) = if (swapped) listOf(1, 0) else listOf(0, 1)
}
