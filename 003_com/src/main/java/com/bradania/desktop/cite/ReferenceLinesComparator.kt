/*
 * Orders pairs by their Int first component, ascending, ignoring the second.
 */
package com.bradania.desktop.cite

internal class ReferenceLinesComparator : Comparator<Pair<Int, *>> {
  override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = a.first.compareTo(b.first)
}
