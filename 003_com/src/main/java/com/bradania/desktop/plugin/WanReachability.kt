package com.bradania.desktop.plugin

import com.bradania.mendeley.translation.NatPmp
import com.bradania.mendeley.translation.Stun
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Asks STUN for our public address and the router, over NAT-PMP or UPnP IGD, whether it will map
 * us a port, and reports what it said.
 *
 * The result says nothing about the firewall itself, so this is a fact to report to the person,
 * never a fact to act on silently.
 */
object WanReachability {

    data class Report(
        val publicAddress: String?,
        val mapping: NatPmp.Result?,
        val gateway: String?,
        /** The UPnP IGD answer, tried only when NAT-PMP did not map the port. */
        val upnp: UpnpIgd.Result? = null,
    ) {
        /**
         * One sentence naming what STUN and the router answered.
         */
        fun summary(): String = buildString {
            val address = publicAddress?.let { "public $it" } ?: "no public address (STUN did not answer)"
            append(address)
            when (val result = mapping) {
                is NatPmp.Result.Mapped ->
                    append("; mapped port ${result.publicPort} for ${result.lifetimeSeconds}s")
                is NatPmp.Result.Refused ->
                    append("; router refused (code ${result.code})")
                NatPmp.Result.SpeaksPcp ->
                    append("; router speaks PCP, not NAT-PMP")
                NatPmp.Result.NoAnswer ->
                    append("; router did not answer NAT-PMP")
                is NatPmp.Result.Failed ->
                    append("; mapping failed (${result.reason})")
                null ->
                    append("; no gateway found, NAT-PMP not tried")
            }
            when (val result = upnp) {
                is UpnpIgd.Result.Mapped ->
                    append("; UPnP mapped port ${result.externalPort}${result.externalAddress?.let { " (external $it)" } ?: ""}")
                is UpnpIgd.Result.Refused ->
                    append("; UPnP refused (${result.code}${result.description?.let { " $it" } ?: ""})")
                UpnpIgd.Result.NotFound ->
                    append("; no UPnP gateway answered")
                is UpnpIgd.Result.Failed ->
                    append("; UPnP failed (${result.reason})")
                // UPnP was not tried because NAT-PMP mapped the port, so nothing is added.
                null -> Unit
            }
            gateway?.let { append(" [gateway $it]") }
        }

        /** True when STUN saw a public address and either NAT-PMP or UPnP mapped the port. */
        val reachableFromOutside: Boolean
            get() = publicAddress != null && (mapping is NatPmp.Result.Mapped || upnp is UpnpIgd.Result.Mapped)
    }

    /**
     * Probes the router for [port]. Blocking; reads the default route out of the OS. [internalHost]
     * names this machine to the router via UPnP; left null, the address nearest the gateway is used.
     */
    fun probe(port: Int, internalHost: String? = null): Report {
        // The STUN socket is closed before mapping, so the reported public port belongs to that
        // socket, not to [port].
        val publicAddress = DatagramSocket().use { socket -> Stun.reflexiveAddress(socket)?.let { "${it.address.hostAddress}:${it.port}" } }
        val gateway = defaultGateway()
        val mapping = gateway?.let { NatPmp.requestMapping(it, port) }
        // UPnP is only tried when NAT-PMP did not map the port.
        val upnp = if (mapping is NatPmp.Result.Mapped) {
            null
        } else {
            // Runs even with no gateway found, since UPnP discovery does not need the routing
            // table.
            UpnpIgd.addPortMapping(port, internalHost ?: localAddressToward(gateway))
        }
        return Report(publicAddress, mapping, gateway?.hostAddress, upnp)
    }

    /** The address this host presents toward [gateway]. Connecting a UDP socket sends nothing. */
    fun localAddressToward(gateway: InetAddress?): String {
        // Without a gateway a private address still picks the interface that routes there; the
        // target is only used to choose a local address, never contacted.
        val target = gateway ?: InetAddress.getByName("192.168.0.1")
        return runCatching {
            DatagramSocket().use { socket ->
                socket.connect(target, 9)
                socket.localAddress.hostAddress
            }
        }.getOrNull() ?: InetAddress.getLocalHost().hostAddress ?: "127.0.0.1"
    }

    /** Reads the default gateway from the platform's routing table; null when it cannot be read. */
    fun defaultGateway(): InetAddress? {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val routingTable = runCatching {
            val command = when {
                os.contains("mac") -> listOf("route", "-n", "get", "default")
                os.contains("win") -> listOf("cmd", "/c", "route print -4")
                else -> listOf("sh", "-c", "ip route show default || netstat -rn")
            }
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            // Output is read to the end before waiting so a full pipe cannot block the child; the
            // exit code is ignored and only the text is parsed.
            process.waitFor()
            output
        }.getOrNull() ?: return null
        return gatewayFrom(routingTable)
    }

    /** Finds a gateway address in the platform's routing table output, whatever its shape. */
    fun gatewayFrom(routingTable: String): InetAddress? {
        // Order matters: macOS "gateway:", Linux "default via", the Windows route print row, then
        // BSD-style netstat. The first usable match wins, so a table matching several shapes
        // resolves to the earliest pattern.
        val patterns = listOf(
            Regex("gateway:\\s*([0-9.]+)"),
            Regex("default\\s+via\\s+([0-9.]+)"),
            Regex("0\\.0\\.0\\.0\\s+0\\.0\\.0\\.0\\s+([0-9.]+)"),
            Regex("(?m)^default\\s+([0-9.]+)"),
        )
        for (pattern in patterns) {
            val match = pattern.find(routingTable) ?: continue
            val literal = match.groupValues[1]
            if (literal != "0.0.0.0") return runCatching { InetAddress.getByName(literal) }.getOrNull() ?: continue
        }
        return null
    }
}
