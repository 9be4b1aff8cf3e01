/*
 * Reads a paragraph's numbers once as digit strings with their separators removed. It then checks
 * a translation by reading its numbers the same way and using them up as a multiset, so extra
 * numbers pass but a missing or undercounted one fails.
 */
package com.bradania.zotero.translation

/**
 * The numbers a source paragraph states, read once so the paint can judge whether a
 * translation keeps its quantities.
 */
internal object TranslationPaintNotation {
  /** A number: digit groups with thousands separators, then an optional decimal part. */
  private val NUMBER = Regex("""\d+(?:[,.\u00A0\u202F ]\d{3})*(?:[.,]\d+)?""")

  /**
   * One paragraph's reading: [neutral] is the text the exposed-math signature is taken
   * from, and the quantities it states, digits only with their separators dropped.
   */
  class Reading internal constructor(
    val neutral: String,
    private val quantities: List<String>,
  ) {
    /**
     * Whether [translation] still carries every number of the source paragraph, as often as
     * the source does. Decimal and thousands separators may change with the language.
     */
    fun keptBy(translation: String): Boolean {
      if (quantities.isEmpty()) return true
      // Example: "1,000 and 2.5" reads as 1000 and 25, and "1 000 und 2,5" gives the same counts,
      // so it passes.
      val left = quantitiesOf(translation).groupingBy { it }.eachCount().toMutableMap()
      for (q in quantities) {
        val n = left[q] ?: return false
        // Dropping an entry once its count reaches one makes any further use of that number fail
        // the lookup.
        if (n == 1) left.remove(q) else left[q] = n - 1
      }
      return true
    }
  }

  /** Reads [text], a paragraph with its formula markers already taken out. */
  fun read(text: String): Reading = Reading(text, quantitiesOf(text))

  private fun quantitiesOf(text: String): List<String> =
    NUMBER.findAll(text).map { m -> m.value.filter(Char::isDigit) }.toList()
}
