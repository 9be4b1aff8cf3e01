package com.bradania.desktop.reading

/**
 * One in-text search match. [start]/[end] are offsets of the match in the item at
 * [itemIndex]; [inCaption] and [inFloatText] mark where in the item it was found.
 */
internal data class ReadingSearchHit(
    val itemIndex: Int,
    val start: Int,
    val end: Int,
    val inCaption: Boolean = false,
    val inFloatText: Boolean = false,
)
