package com.bradania.zotero.pdf

/**
 * A run of math text: [length] characters starting at [textOffset] in
 * the page text, with its bounding box.
 */
data class MathRun(val textOffset: Int, val length: Int, val left: Float, val top: Float, val right: Float, val bottom: Float)
