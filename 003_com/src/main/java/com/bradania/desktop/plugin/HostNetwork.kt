/*
 * Holds one IPv4 host interface; its ranking score, subnet text, identity and label are recomputed
 * from the fields on every access.
 */
package com.bradania.desktop.plugin

import java.net.Inet4Address
import java.net.InetAddress

data class HostNetwork(
    val interfaceName: String,
    val displayName: String,
    val mac: String?,
    val address: Inet4Address,
    val prefixLength: Int,
    val broadcast: InetAddress?,
    val physical: Boolean,
    val defaultRoute: Boolean,
) {
    // Ranking weight: a physical interface outweighs carrying the default route.
    val score: Int get() = (if (physical) 2 else 0) + (if (defaultRoute) 1 else 0)
    /**
     * The prefix length appears twice: it is passed to networkAddress and appended after the
     * slash.
     */
    val network: String get() = "${HostNetworks.networkAddress(address, prefixLength)}/$prefixLength"
    /**
     * Leaves out the host address, so two entries with the same display name and subnet get equal
     * identities.
     */
    val identity: String get() = "$displayName|$network"
    val label: String get() = "$displayName (${address.hostAddress})"
}
