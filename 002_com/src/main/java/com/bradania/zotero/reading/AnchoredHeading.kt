package com.bradania.zotero.reading

/** An anchored heading, identified by its block id. */
internal class AnchoredHeading(
    val blockId: String,
    val level: Int,
    val promoted: Boolean,
    val fontSize: Float,
)
