/*
 * Orders pairs by their Int second component, largest first, since b is compared to a.
 */
package com.bradania.desktop.cite

internal class StylesDescendingComparator : Comparator<Pair<*, Int>> {
      override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = b.second.compareTo(a.second)
    }
