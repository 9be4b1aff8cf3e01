package com.bradania.desktop.plugin

import com.bradania.desktop.platform.DesktopPlatform
import java.io.File
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * The host's private IPv4 networks and the door choice between them.
 *
 * Candidates are whole (address, prefix-length) pairs, one per private
 * address bound to an interface that is up and not a loopback.
 */
object HostNetworks {
    /** The outcome of picking a door among the candidates. */
    sealed interface Choice {
        data class Use(val network: HostNetwork) : Choice
        data class Elsewhere(val here: List<HostNetwork>) : Choice
        data object None : Choice
    }

    // Name fragments, matched case-insensitively, that mark an adapter as virtual.
    private val VIRTUAL_WORDS = listOf(
        "vEthernet", "Hyper-V", "VMware", "VirtualBox", "Virtual",
        "WSL", "Docker", "WireGuard", "OpenVPN", "Tailscale",
        "ZeroTier", "AnyConnect", "GlobalProtect", "Bluetooth",
        "Npcap", "Hamachi", "NordLynx", "Wintun", "Fortinet",
        "Pulse Secure", "Loopback", "Teredo", "isatap",
    )
    // Short tokens only count when no letter touches them on either side.
    private val VIRTUAL_TOKENS =
        Regex("(?i)(^|[^a-z])(tap|tun\\d*|vpn|ppp\\d*|utun\\d*)([^a-z]|$)")
    // MAC prefixes of virtual adapters.
    private val VIRTUAL_OUIS = listOf(
        "00:15:5d", "00:50:56", "00:0c:29", "00:05:69", // Hyper-V, VMware (x3)
        "00:1c:14", "08:00:27", "0a:00:27",             // VMware, VirtualBox (x2)
        "00:1c:42",                                     // Parallels
        "02:42:", "00:ff:",
    )

    fun candidates(): List<HostNetwork> {
        val routed = defaultRouteAddress()
        val all = mutableListOf<HostNetwork>()
        for (nic in runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull() ?: emptyList()) {
            // An interface whose state cannot be read is skipped as if it were down.
            if (runCatching { !nic.isUp || nic.isLoopback }.getOrDefault(true)) continue
            val mac = runCatching { nic.hardwareAddress }.getOrNull()
                ?.takeIf { it.size == 6 }?.joinToString(":") { "%02x".format(it) }
            val name = nic.displayName ?: nic.name
            // Three witnesses; any one disqualifies.
            val virtual = isVirtual(nic.name, name, mac) ||
                    runCatching { nic.isVirtual || nic.isPointToPoint }.getOrDefault(false) ||
                    linuxVirtual(nic.name) == true
            for (held in nic.interfaceAddresses) {
                // Only IPv4 addresses are kept; IPv6 entries on the same interface are passed
                // over.
                val address = held.address as? Inet4Address ?: continue
                if (!isPrivate(address)) continue
                all += HostNetwork(
                    interfaceName = nic.name,
                    displayName = name,
                    mac = mac,
                    address = address,
                    prefixLength = held.networkPrefixLength.toInt(),
                    broadcast = held.broadcast,
                    // Without a MAC the adapter can't be verified as hardware.
                    physical = !virtual && mac != null,
                    defaultRoute = address == routed,
                )
            }
        }
        return ordered(all)
    }

    /** Expected first, ties sorted for a stable picker. */
    fun ordered(networks: List<HostNetwork>): List<HostNetwork> =
        networks.sortedWith(
            compareByDescending<HostNetwork> { it.score }
                .thenByDescending { it.prefixLength }
                .thenBy { it.displayName }
                .thenBy { it.address.hostAddress }
        )

    /** The local address the default route selects (UDP connect — no packet
     *  leaves); null when unknown or only the wildcard address. */
    fun defaultRouteAddress(): InetAddress? = runCatching {
        DatagramSocket().use { socket ->
            socket.connect(InetAddress.getByAddress(byteArrayOf(192.toByte(), 0, 2, 1)), 9)
            // A UDP connect only picks a route and binds a local address; the wildcard result
            // means no route was chosen, so it is dropped.
            socket.localAddress?.takeIf { !it.isAnyLocalAddress }
        }
    }.getOrNull()

    fun isPrivate(address: Inet4Address): Boolean {
        val b = address.address
        val first = b[0].toInt() and 0xff
        val second = b[1].toInt() and 0xff
        return first == 10 ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
    }

    // Judged by name words, name tokens and MAC prefix.
    fun isVirtual(name: String, displayName: String, mac: String?): Boolean {
        val haystack = "$name $displayName"
        if (VIRTUAL_WORDS.any { haystack.contains(it, ignoreCase = true) }) return true
        // The token pattern requires a non-letter or an edge on both sides, so "tap" inside
        // "laptop" does not count.
        if (VIRTUAL_TOKENS.containsMatchIn(haystack)) return true
        if (mac != null) {
            val text = mac.lowercase()
            // The MAC is built as lowercase two-digit hex, matching the lowercase prefixes here.
            if (VIRTUAL_OUIS.any(text::startsWith)) return true
        }
        return false
    }

    // `/sys/class/net/<dev>/device` exists for kernel devices bound to
    // hardware. Null off Linux or when the tree cannot answer.
    fun linuxVirtual(name: String): Boolean? =
        if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) sysfsVirtual(File("/sys/class/net"), name)
        else null

    fun sysfsVirtual(root: File, name: String): Boolean? {
        // Names that are empty, contain a slash or are dot entries would leave the sysfs
        // directory, so they get no answer.
        if (name.isEmpty() || '/' in name || name == "." || name == "..") return null
        val dir = File(root, name)
        // A missing directory yields null rather than a verdict, so only a readable entry can mark
        // an adapter virtual.
        return if (dir.isDirectory) !File(dir, "device").exists() else null
    }

    /** "192.168.31.27" + 24 → "192.168.31.0". */
    fun networkAddress(address: Inet4Address, prefixLength: Int): String {
        // Bytes are masked to 0..255 before packing so a signed byte such as 192 does not
        // sign-extend over the higher octets.
        val bits = address.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        val mask = if (prefixLength <= 0) 0L
            else (0xffff_ffffL shl (32 - prefixLength.coerceAtMost(32))) and 0xffff_ffffL
        val network = bits and mask
        return listOf(24, 16, 8, 0).joinToString(".") { ((network shr it) and 0xff).toString() }
    }

    /** No candidates: none. Nothing remembered: the first. Otherwise the
     *  remembered network if it is still here, else the candidates to ask. */
    fun choose(candidates: List<HostNetwork>, remembered: String?): Choice {
        if (candidates.isEmpty()) return Choice.None
        // The first candidate is the best by the ordering in candidates, so callers should pass an
        // ordered list.
        if (remembered == null) return Choice.Use(candidates.first())
        // The remembered value is compared with identity, not id, so a renamed or readdressed
        // network counts as gone.
        val pin = candidates.firstOrNull { it.identity == remembered }
        // A remembered network that vanished returns every candidate so the choice can be asked
        // again rather than silently switched.
        return if (pin != null) Choice.Use(pin) else Choice.Elsewhere(candidates)
    }

    /** Where to knock for a back door — returns MAC instead of IP.
     *  The door's own MAC first, then those of every physical candidate,
     *  without repeats. */
    fun wakeAddresses(door: HostNetwork?, candidates: List<HostNetwork>): List<String> {
        val physical = candidates.filter { it.physical }.mapNotNull { it.mac }
        // The door's MAC stays first even when it is not physical; distinct keeps the first
        // occurrence, so order survives.
        return (listOfNotNull(door?.mac) + physical).distinct()
    }
}
