package com.bradania.mendeley.reading

/**
 * A heading block identified by its block id, with its level, whether it was
 * promoted, and its font size.
 */
private class AnchoredHeading(
    val blockId: String,
    val level: Int,
    val promoted: Boolean,
    val fontSize: Float,
)
