/*
 * Holds a table as rows of cell strings, a header-row count and a confidence level; the column
 * count comes from the first row only.
 */
package com.bradania.mendeley.pdf

/** A reconstructed grid plus how much we trust it. */
data class TableGrid(
  val rows: List<List<String>>,
  val headerRows: Int,
  val confidence: Confidence,
  val notes: List<String> = emptyList(),
) {
  enum class Confidence { HIGH, MEDIUM, LOW }
  val columns: Int get() = rows.firstOrNull()?.size ?: 0
  val isEmpty: Boolean get() = rows.isEmpty()
  /**
   * Clamped at zero, so 2 rows with headerRows 3 gives 0.
   */
  val bodyRows: Int get() = (rows.size - headerRows).coerceAtLeast(0)

  companion object {
    val EMPTY = TableGrid(emptyList(), 0, Confidence.LOW, listOf("no text layer"))
  }
}
