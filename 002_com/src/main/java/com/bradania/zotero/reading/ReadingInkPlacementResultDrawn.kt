package com.bradania.zotero.reading

import com.bradania.zotero.ink.StoredStroke

/** A drawn stroke: its source, its index, the stored stroke, and what it was drawn as, if anything. */
class ReadingInkPlacementResultDrawn(
    val source: Long,
    val index: Int,
    val stroke: StoredStroke,
    val drawnAs: StoredStroke?,
)
