/*
 * Orders pairs by their second value, smallest first.
 */
package com.bradania.desktop.similar

import kotlin.Pair
import kotlin.comparisons.compareValues

class AscendingBySecond : Comparator<Pair<*, *>> {
    /**
     * A null second sorts before any non-null one.
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(a.second as Comparable<*>?, b.second as Comparable<*>?)
}
