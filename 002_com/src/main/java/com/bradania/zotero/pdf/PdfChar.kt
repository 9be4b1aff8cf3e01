package com.bradania.zotero.pdf

/**
 * A PDF character.
 * Contains all character data with coordinates, size, weight, etc.
 */
data class PdfChar(
  val index: Int,
  val left: Float,
  val bottom: Float,
  val right: Float,
  val top: Float,
  val size: Float,
  val isBold: Boolean,
  val unicode: Int,
  val originX: Float = Float.NaN,
  val originY: Float = Float.NaN,
) {
  val centerX: Float get() = (left + right) / 2f
  val centerY: Float get() = (top + bottom) / 2f
  /**
   * Width and height are positive only when right exceeds left and top exceeds bottom.
   */
  val width: Float get() = right - left
  val height: Float get() = top - bottom
}
