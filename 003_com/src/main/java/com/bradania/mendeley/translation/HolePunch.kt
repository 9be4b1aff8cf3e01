package com.bradania.mendeley.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.SecureRandom

/**
 * NAT traversal so a direct link forms between two devices that are each behind their own
 * router and cannot see each other directly.
 *
 * A home router drops any inbound packet that does not answer an outbound one. But when
 * both peers send to each other at roughly the same moment, each one's router opens a hole
 * in the direction of the other, and the packets then cross.
 *
 * This object names the wire messages, how a datagram claiming to be one is recognised,
 * and the function that drives a round of probing. The socket itself stays with the caller.
 *
 * ## Authentication
 *
 * A hole-punch datagram is a promise to send further traffic to whoever it came from, so a
 * forged one is worse than a dropped one. Every message is therefore sealed under the
 * pairing key. Packets that do not open cleanly are silently discarded.
 *
 * ## What this still cannot do
 *
 * Two peers behind symmetric NAT allocate a *different* mapping per destination, so the
 * address STUN reported is useless to either of them. No amount of punching fixes that, and
 * this returns [Outcome.Closed] for them once the timeout passes without an answer.
 */
object HolePunch {

    /** What the wire carries, before sealing. */
    sealed interface Message {
        data class Ping(val nonce: ByteArray) : Message
        data class Pong(val nonce: ByteArray) : Message
    }

    /** A place on the network a peer may be reachable at. */
    data class Candidate(val host: String, val port: Int) {
        /**
         * Constructing the address may resolve a hostname. Any failure or unresolved result yields
         * null, and punch then drops that candidate.
         */
        fun socketAddress(): InetSocketAddress? = runCatching {
            InetSocketAddress(host, port)
        }.getOrNull()?.takeIf { !it.isUnresolved }

        override fun toString(): String = "$host:$port"

        companion object {
            /** Parse a `host:port` string back into a candidate, loosely. */
            fun parse(text: String): Candidate? {
                // The last colon is used as the separator, so an IPv6 literal like ::1:80 splits
                // into host ::1 and port 80. An empty host or a port outside 1..65535 gives null.
                val at = text.lastIndexOf(':')
                if (at <= 0) return null
                val port = text.substring(at + 1).toIntOrNull() ?: return null
                if (port !in 1..65535) return null
                return Candidate(text.substring(0, at), port)
            }
        }
    }

    /** The candidates worth offering to a peer for this socket. */
    fun candidates(
        socket: DatagramSocket,
        stunServers: List<InetSocketAddress> = Stun.DEFAULT_SERVERS,
    ): List<Candidate> {
        // A LinkedHashSet drops duplicate candidates but keeps the order they were added in, with
        // the reflexive address first.
        val out = LinkedHashSet<Candidate>()
        Stun.reflexiveAddress(socket, stunServers)?.let { addr ->
            out.add(Candidate(addr.address.hostAddress ?: addr.hostString, addr.port))
        }
        // And anything directly addressable, for peers on the same network or whose STUN
        // is blocked.
        runCatching {
            for (nic in NetworkInterface.getNetworkInterfaces()) {
                if (!nic.isUp || nic.isLoopback) continue
                for (addr in nic.inetAddresses) {
                    if (addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress) continue
                    // Local candidates advertise the socket's own port. Only the STUN candidate
                    // carries a NAT-mapped port.
                    addr.hostAddress?.let { out.add(Candidate(it, socket.localPort)) }
                }
            }
        }
        return out.toList()
    }

    /** Seal and open the two message kinds. */
    private val random = SecureRandom()
    private const val PING = "bradania-punch-ping"
    private const val PONG = "bradania-punch-pong"
    private const val NONCE_BYTES = 8

    fun ping(key: ByteArray, nonce: ByteArray): ByteArray =
        Envelope.seal(key, PING.toByteArray() + nonce)

    fun pong(key: ByteArray, nonce: ByteArray): ByteArray =
        Envelope.seal(key, PONG.toByteArray() + nonce)

    /** What to do with one received datagram, or `null` if it is not a bradania punch packet. */
    fun read(key: ByteArray, packet: ByteArray, length: Int): Message? {
        // Only the received length is passed on. The buffer is reused, so bytes past it belong to
        // earlier datagrams.
        val plain = Envelope.open(key, packet.copyOf(length)) ?: return null
        val pingTag = PING.toByteArray()
        val pongTag = PONG.toByteArray()
        return when {
            // Both the length and the tag must match. With an 8-byte nonce and an 18-byte tag, a
            // valid plaintext is exactly 26 bytes.
            plain.size == pingTag.size + NONCE_BYTES && plain.copyOf(pingTag.size).contentEquals(pingTag) ->
                Message.Ping(plain.copyOfRange(pingTag.size, plain.size))
            plain.size == pongTag.size + NONCE_BYTES && plain.copyOf(pongTag.size).contentEquals(pongTag) ->
                Message.Pong(plain.copyOfRange(pongTag.size, plain.size))
            else -> null
        }
    }

    /** The outcome of one punching run. */
    sealed interface Outcome {
        /** [peer] answered. [viaReflexive] is `true` when the answering host is not a
         *  private, loopback or link-local address, or could not be resolved. */
        data class Open(val peer: Candidate, val viaReflexive: Boolean, val millis: Long) : Outcome
        /** Probed everything until the timeout, heard nothing. Symmetric NAT, blocked UDP, or
         *  an unreachable candidate list — indistinguishable from here. */
        data class Closed(val triedCandidates: Int, val millis: Long) : Outcome
        /** Could not even attempt (no candidates, bad key). */
        data class Failed(val reason: String) : Outcome
    }

    /**
     * Probe every candidate until one of them answers, or [timeoutMs] elapses.
     *
     * Both directions run at once: we answer anyone who pings us (which is what opens *our*
     * NAT) and ping anyone we are told about (which opens *theirs*). Either peer arriving
     * first is enough — UDP hole-punching is symmetric in that sense.
     *
     * Does not close or replace [socket]. The caller hands over one it is already using,
     * because that socket's source port *is* the port both peers' NATs just punched.
     */
    fun punch(
        socket: DatagramSocket,
        peers: List<Candidate>,
        key: ByteArray,
        timeoutMs: Long = 8_000,
        intervalMs: Long = 250,
        lingerMs: Long = 600,
    ): Outcome {
        val targets = peers.mapNotNull { c -> c.socketAddress()?.let { c to it } }
        if (targets.isEmpty()) return Outcome.Failed("no usable peer candidate")
        // The length is checked only after the candidates, so an empty candidate list is reported
        // before a wrong key.
        if (key.size != 32) return Outcome.Failed("pairing key must be 32 bytes")

        // A fresh random nonce is made for each run, and the same sealed ping is resent every
        // round.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val pingBytes = ping(key, nonce)
        val started = System.currentTimeMillis()
        // The caller's receive timeout is saved so the finally block can restore it, even if the
        // loop throws.
        val previousTimeout = socket.soTimeout
        // A short receive timeout is what gives the loop its send cadence.
        socket.soTimeout = intervalMs.toInt().coerceAtLeast(1)

        var open: Outcome.Open? = null
        var lastSend = 0L
        // 1500 bytes covers a typical Ethernet MTU. Larger datagrams are cut off and then fail to
        // open.
        val buffer = ByteArray(1500)

        try {
            while (true) {
                val now = System.currentTimeMillis()
                // Once something answered we keep listening for [lingerMs]: the other side
                // may still be pinging us and waiting for its pong.
                val deadline = open?.let { it.millis + lingerMs } ?: timeoutMs
                // The first-answer deadline counts from the start of the run, but once open the
                // deadline is the answer time plus lingerMs, so linger can end the run after
                // timeoutMs.
                if (now - started >= deadline) break

                // After an answer, pinging stops and the loop only listens and replies until the
                // linger deadline.
                if (open == null && now - lastSend >= intervalMs) {
                    lastSend = now
                    for ((_, addr) in targets) {
                        try { socket.send(DatagramPacket(pingBytes, pingBytes.size, addr)) }
                        catch (_: Throwable) { /* unreachable family, a dead candidate — fine */ }
                    }
                }

                val packet = DatagramPacket(buffer, buffer.size)
                // A receive timeout lands here as false. It is the normal way the loop wakes up to
                // decide whether the next ping round is due.
                val got = runCatching { socket.receive(packet); true }.getOrElse { false }
                if (!got) continue
                // The peer is recorded by the packet's source address and port, which may match
                // none of the offered candidates when a NAT rewrote it.
                val from = Candidate(packet.address?.hostAddress ?: continue, packet.port)

                when (val message = read(key, packet.data, packet.length)) {
                    is Message.Ping -> {
                        // Answer from this very socket so the source address is the one the
                        // pong returns to — that is what the peer's NAT is waiting for.
                        val theirs = (read(key, packet.data, packet.length) as Message.Ping).nonce
                        val reply = pong(key, theirs)
                        runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
                        // Only the first answer is kept. Later pings still get a pong, but they do
                        // not replace the recorded peer or time.
                        if (open == null) {
                            open = Outcome.Open(from, viaReflexive(from, targets), System.currentTimeMillis() - started)
                        }
                    }
                    is Message.Pong -> if (open == null && message.nonce.contentEquals(nonce)) {
                        open = Outcome.Open(from, viaReflexive(from, targets), System.currentTimeMillis() - started)
                    }
                    null -> { /* not ours, or not ours to read */ }
                }
            }
        } finally {
            socket.soTimeout = previousTimeout
        }

        return open ?: Outcome.Closed(targets.size, System.currentTimeMillis() - started)
    }

    /** Did this answer come back on an address we only know as the NAT's public face? */
    private fun viaReflexive(from: Candidate, targets: List<Pair<Candidate, InetSocketAddress>>): Boolean {
        // The candidate lookup yields the same host string as from.host, so classification always
        // rests on the sender's own address.
        val host = targets.firstOrNull { it.first.host == from.host }?.first?.host ?: from.host
        // A host that cannot be resolved counts as reflexive; private, loopback and
        // link-local addresses are direct.
        val parsed = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return true
        return !parsed.isSiteLocalAddress && !parsed.isLoopbackAddress && !parsed.isLinkLocalAddress
    }
}
