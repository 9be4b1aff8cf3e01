/*
 * Wraps a comparator and settles only its ties by each HostNetwork's defaultRoute value.
 */
package com.bradania.desktop.plugin

import kotlin.comparisons.compareValues

class HostNetworkDefaultRouteOrder<T>(
    private val receiver: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = receiver.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Reached only on ties; an item that isn't a HostNetwork makes the cast throw.
        a as HostNetwork
        b as HostNetwork
        // Descending: networks with the default route come first.
        return compareValues(
            b.defaultRoute,
            a.defaultRoute,
        )
    }
}
