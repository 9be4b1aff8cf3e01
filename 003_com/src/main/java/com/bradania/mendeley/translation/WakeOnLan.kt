package com.bradania.mendeley.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Wake-on-LAN: builds the magic packet for a MAC address and sends it over UDP
 * using plain Java sockets.
 */
object WakeOnLan {

    /**
     * Header of six 0xFF bytes followed by sixteen copies of the 6-byte MAC: 6 + 16 × 6 = 102.
     */
    private const val PACKET_BYTES = 102            // 6 × 0xFF + MAC × 16

    /** Ports the magic packet is delivered to: discard (9) and echo (7). */
    val DEFAULT_PORTS = listOf(9, 7)

    /**
     * Build the magic packet for [mac], or null for an unparseable MAC. Pure, so
     * tests run against known vectors without touching the network.
     */
    fun magicPacket(mac: String): ByteArray? {
        val hw = parseMac(mac) ?: return null
        val packet = ByteArray(PACKET_BYTES)
        for (i in 0 until 6) packet[i] = 0xFF.toByte()
        // Copies land at offsets 6, 12, … 96, so the last one ends exactly at byte 102.
        for (rep in 0 until 16) hw.copyInto(packet, 6 + rep * 6)
        return packet
    }

    /** "aa:bb:cc:dd:ee:ff" / "aa-bb-cc-dd-ee-ff" / "aabb.ccdd.eeff" → 6 bytes, or null. */
    fun parseMac(mac: String): ByteArray? {
        // Separators are stripped wherever they appear, so mixed or misplaced separators still
        // parse if 12 hex digits remain.
        val hex = mac.trim().replace(":", "").replace("-", "").replace(".", "")
        // Checking for exactly 12 hex digits first guarantees that every substring below exists
        // and parses.
        if (hex.length != 12 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        // Two hex digits give 0..255, and toByte wraps values above 127: "ff" becomes -1, which is
        // still the 0xFF bit pattern.
        return ByteArray(6) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Fire the magic packet for [mac] at every address in [addresses] on every
     * port in [ports]. Defaults to every live interface's subnet broadcast.
     * Returns true if at least one datagram was sent.
     */
    fun wake(
        mac: String,
        addresses: List<InetAddress> = broadcastAddresses(),
        ports: List<Int> = DEFAULT_PORTS,
    ): Boolean {
        val packet = magicPacket(mac) ?: return false
        // With no target addresses, nothing is sent and no socket is opened.
        if (addresses.isEmpty()) return false
        var sent = false
        // If the socket cannot be created, the function returns false instead of throwing.
        runCatching {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                for (address in addresses) {
                    for (port in ports) {
                        // A failed send to one address/port doesn't stop the rest.
                        runCatching {
                            socket.send(DatagramPacket(packet, packet.size, address, port))
                            // This is only reached after send returns normally, so a failed send
                            // never counts.
                            sent = true
                        }
                    }
                }
            }
        }
        return sent
    }

    /**
     * Every up, non-loopback interface's subnet broadcast address. If the
     * interface scan fails midway, the addresses found so far are returned.
     */
    fun broadcastAddresses(): List<InetAddress> {
        // The linked set drops a broadcast address shared by several interfaces and keeps the scan
        // order.
        val found = linkedSetOf<InetAddress>()
        runCatching {
            for (nic in NetworkInterface.getNetworkInterfaces()) {
                if (!nic.isUp || nic.isLoopback) continue
                for (binding in nic.interfaceAddresses) {
                    // IPv6 bindings have no broadcast address and return null, so they are
                    // skipped.
                    binding.broadcast?.let { found.add(it) }
                }
            }
        }
        return found.toList()
    }
}
