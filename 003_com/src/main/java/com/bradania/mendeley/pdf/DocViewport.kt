package com.bradania.mendeley.pdf

/**
 * Scale, offset and size of the viewport over a document.
 */
data class DocViewport(
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val width: Int,
    val height: Int,
)
