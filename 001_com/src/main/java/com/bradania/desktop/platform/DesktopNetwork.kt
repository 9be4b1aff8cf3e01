package com.bradania.desktop.platform

import java.net.NetworkInterface

/**
 * Is there a network interface that is up, not loopback and not virtual, and
 * that carries an address which is neither loopback nor link-local? The JVM
 * has no standard connectivity signal on the desktop, so this is a coarse
 * approximation.
 *
 * Any failure while enumerating the interfaces answers `true`.
 */
object DesktopNetwork {

    /**
     * Only the first qualifying interface is needed; any() stops there, so a machine with only
     * loopback or link-local addresses reports offline.
     */
    fun isOnline(): Boolean = try {
        NetworkInterface.getNetworkInterfaces().asSequence().any { nic ->
            nic.isUp && !nic.isLoopback && !nic.isVirtual &&
                nic.inetAddresses.asSequence().any {
                    !it.isLoopbackAddress && !it.isLinkLocalAddress
                }
        }
    } catch (_: Throwable) {
        // Answering online on failure lets callers go ahead and fail on the real request rather
        // than block on this guess.
        true
    }
}
