/*
 * Wraps a comparator, breaking its ties by comparing each HostNetwork's host address text.
 */
package com.bradania.desktop.plugin

import kotlin.comparisons.compareValues

class HostNetworkAddressOrder<T>(
    private val receiver: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = receiver.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Casts only after a tie, so a non-HostNetwork item reaching this point throws.
        a as HostNetwork
        b as HostNetwork
        return compareValues(
            a.address.hostAddress,
            b.address.hostAddress,
        )
    }
}
