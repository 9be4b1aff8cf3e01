package com.bradania.zotero.reader

/**
 * The leniency allowed around a hit target for a tap, in dp.
 */
object TapSlop {
    /** Horizontal leniency. */
    const val X_DP = 6.0f

    /** Vertical leniency. */
    const val Y_DP = 8.0f
}
