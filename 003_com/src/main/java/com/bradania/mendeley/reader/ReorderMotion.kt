package com.bradania.mendeley.reader

/**
 * Shared timing and elevation constants for reorder animations.
 */
object ReorderMotion {
    /** Settle animation duration, in milliseconds. */
    const val SETTLE_MS = 250

    /** Lift elevation, in dp. */
    const val LIFT_DP = 12
}
