package com.bradania.mendeley.pdf

/** Groups ints by their own value, for counting equal values. */
class ConfidenceGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
  /**
   * Each call starts a fresh iterator, so the source must be re-iterable.
   */
  override fun sourceIterator(): Iterator<Int> = source.iterator()
  /**
   * Identity key, so eachCount() gives occurrences per distinct value.
   */
  override fun keyOf(element: Int): Int = element
}
