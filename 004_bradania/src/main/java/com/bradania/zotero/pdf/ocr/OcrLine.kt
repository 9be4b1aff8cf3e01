/*
 * Holds one recognized text line: its bounding box, whether it runs vertically, a confidence, and
 * character edge coordinates along the line's axis (y when vertical, x otherwise). At construction
 * the given edges are normalized by sanitizedEdges. For nonempty text this yields one more edge
 * than characters, all inside the box and monotonic. rectForCharacters and
 * characterRangeCoveringSpan use those edges to map between character indices and coordinates.
 */
package com.bradania.zotero.pdf.ocr

import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange

class OcrLine(
  val text: String,
  val minX: Double,
  val minY: Double,
  val maxX: Double,
  val maxY: Double,
  val vertical: Boolean,
  charEdges: List<Double>,
  val confidence: Float
) {
  constructor(
    text: String,
    rect: OcrRect,
    charEdges: List<Double>,
    confidence: Float,
    vertical: Boolean = false
  ) : this(text, rect.minX, rect.minY, rect.maxX, rect.maxY, vertical, charEdges, confidence)

  /**
   * This sanitized list shadows the constructor argument, so every method sees clamped, ordered
   * edges.
   */
  val charEdges: List<Double> = sanitizedEdges(
    charEdges,
    text.length,
    if (vertical) minY else minX,
    if (vertical) maxY else maxX
  )

  val rect: OcrRect
    get() = OcrRect(minX, minY, maxX, maxY)

  val width: Double
    get() = max(0.0, maxX - minX)

  val height: Double
    get() = max(0.0, maxY - minY)

  fun rectForCharacters(start: Int, end: Int): OcrRect {
    // Invalid or empty ranges fall back to the whole line box; e.g. text "abc" with edges
    // [0,10,20,30] and range 1..3 gives x 10 to 30.
    if (start < 0 || end > text.length || start >= end || charEdges.size != text.length + 1) return rect

    val startCoordinate = charEdges[start]
    val endCoordinate = charEdges[end]
    val lower = min(startCoordinate, endCoordinate)
    val upper = max(startCoordinate, endCoordinate)
    // Equal coordinates occur when clamping collapsed neighbouring edges.
    if (upper <= lower) return rect

    return if (vertical) {
      OcrRect(minX, lower, maxX, upper)
    } else {
      OcrRect(lower, minY, upper, maxY)
    }
  }

  /**
   * A character counts when its center lies within lo..hi widened by slop; edges [0,10,20,30] with
   * lo 12 and hi 25 give centers 15 and 25, so 1..2.
   */
  fun characterRangeCoveringSpan(lo: Double, hi: Double, slop: Double = 1.5): IntRange? {
    if (text.isEmpty() || charEdges.size != text.length + 1) return null

    var first = Int.MAX_VALUE
    var last = -1
    for (index in text.indices) {
      val center = (charEdges[index] + charEdges[index + 1]) / 2.0
      if (!(center >= lo - slop && center <= hi + slop)) continue

      first = min(first, index)
      last = max(last, index)
    }

    // Returns null when no center fell in the window.
    return if (last < first) null else first..last
  }

  fun preview(start: Int, end: Int, radius: Int = 40): String {
    if (start < 0 || end > text.length) return text

    val previewStart = max(0, start - radius)
    val previewEnd = min(text.length, end + radius)
    return buildString {
      if (previewStart > 0) append('\u2026')
      append(text.substring(previewStart, previewEnd))
      if (previewEnd < text.length) append('\u2026')
    }
  }

  override fun equals(other: Any?): Boolean =
    other is OcrLine &&
      text == other.text &&
      minX == other.minX &&
      minY == other.minY &&
      maxX == other.maxX &&
      maxY == other.maxY &&
      vertical == other.vertical &&
      charEdges == other.charEdges &&
      confidence == other.confidence

  /**
   * Uses only text and edges, which equal lines share, so it agrees with equals.
   */
  override fun hashCode(): Int = text.hashCode() * 31 + charEdges.hashCode()

  override fun toString(): String = "OcrLine($text, $rect, vertical=$vertical)"

  companion object {
    fun sanitizedEdges(
      edges: List<Double>,
      count: Int,
      lower: Double,
      upper: Double
    ): List<Double> {
      // With no characters only the span endpoints remain.
      if (count <= 0) return listOf(lower, upper)
      if (edges.size != count + 1 || !edges.all { it.isFinite() }) {
        return evenEdges(count, lower, upper)
      }

      // Clamp into the span, then keep the edges monotonic in the line's direction.
      val ascending = edges[count] >= edges[0]
      val lowerBound = min(lower, upper)
      val upperBound = max(lower, upper)
      return edges
        .map { it.coerceIn(lowerBound, upperBound) }
        .toMutableList()
        .apply {
          // Each edge is pulled so it cannot pass its predecessor: ascending [0,12,8,30] becomes
          // [0,12,12,30].
          for (index in 1 until size) {
            this[index] = if (ascending) maxOf(this[index], this[index - 1]) else minOf(this[index], this[index - 1])
          }
        }
    }

    fun evenEdges(count: Int, lower: Double, upper: Double): List<Double> {
      if (count <= 0) return listOf(lower, upper)

      // Splits the span evenly; count 4 over 0 to 20 gives 0, 5, 10, 15, 20.
      val step = (upper - lower) / count
      return (0..count).map { lower + (it * step) }
    }
  }
}
