package com.bradania.zotero.reader

/** Motion values for long-press drag reordering. */
object ReorderMotion {
    /** Elevation of a lifted item, in dp. */
    const val LIFT_DP = 12

    /** Duration of the settle-to-slot animation, in milliseconds. */
    const val SETTLE_MS = 250
}
