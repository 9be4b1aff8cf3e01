package com.bradania.desktop.ui

/** Which way a split runs. */
enum class SplitDirection {
    /** Two strips side by side. */
    SIDE_BY_SIDE,

    /** Two strips stacked. */
    STACKED,
    /**
     * The semicolon ends the entry list so the members below can follow.
     */
    ;

    /** The other direction. */
    val other get() = if (this == STACKED) SIDE_BY_SIDE else STACKED

    /** [width] when side by side, [height] when stacked. */
    fun <T> shared(width: T, height: T) = if (this == STACKED) height else width
}
