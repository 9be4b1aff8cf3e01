/*
 * Orders pairs by their Float second value, largest first.
 */
package com.bradania.desktop.similar

import kotlin.Pair
import kotlin.comparisons.compareValues

class DescendingBySecond : Comparator<Pair<*, *>> {
    /**
     * Passing b before a reverses the order, so null seconds sort last.
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(b.second as Float?, a.second as Float?)
}
