package com.bradania.desktop.reader

import kotlin.math.max
import kotlin.math.min

object FigureSlotLayout {
    private const val DIVIDER_DP = 1f

    const val MIN_WIDTH = 320f
    const val MAX_WIDTH = 560f
    const val SHARE = 0.42f

    const val TEXT_KEEPS = 400f
    const val TEXT_MIN = 320f

    const val MIN_ROOM = 640f

    /** The slot's width for a window with this much room to spare. */
    fun width(room: Float): Float =
        (room * SHARE).coerceAtMost(room - TEXT_KEEPS).coerceIn(MIN_WIDTH, MAX_WIDTH)

    fun fits(room: Float): Boolean = room >= MIN_ROOM

    /** The window width left over once the sidebar has taken its share. */
    fun room(paneWidth: Float, sidebar: Boolean): Float =
        paneWidth - if (sidebar) 300f + DIVIDER_DP else 0f
}
