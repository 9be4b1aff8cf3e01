package com.bradania.mendeley.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom

/**
 * Minimal RFC 5389 STUN Binding request. Every conforming STUN server answers
 * a bare Binding request with this device's server-reflexive transport address
 * (XOR-MAPPED-ADDRESS), so one datagram round trip per server discovers the
 * address this socket presents to the public internet.
 */
object Stun {
    private const val BINDING_REQUEST = 0x0001
    private const val BINDING_RESPONSE = 0x0101
    private const val MAGIC_COOKIE = 0x2112A442
    private const val ATTR_MAPPED_ADDRESS = 0x0001
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
    private const val HEADER_BYTES = 20
    private const val TRANSACTION_BYTES = 12
    private const val FAMILY_IPV4 = 0x01
    private const val FAMILY_IPV6 = 0x02

    /** Public STUN servers tried by default. */
    val DEFAULT_SERVERS: List<InetSocketAddress> = listOf(
        InetSocketAddress("stun.l.google.com", 19302),
        InetSocketAddress("stun.cloudflare.com", 3478),
    )

    private val random = SecureRandom()

    /** Fresh 96-bit transaction id. */
    fun newTransactionId(): ByteArray =
        ByteArray(TRANSACTION_BYTES).also(random::nextBytes)

    /** The 20-byte Binding request itself. */
    fun bindingRequest(transactionId: ByteArray): ByteArray {
        // bindingRequest copies exactly 12 bytes into the header, and mappedAddress compares
        // exactly 12, so any other size would corrupt or misread the packet.
        require(transactionId.size == TRANSACTION_BYTES) {
            "transaction id must be $TRANSACTION_BYTES bytes"
        }
        val out = ByteArray(HEADER_BYTES)
        writeShort(out, 0, BINDING_REQUEST)
        writeShort(out, 2, 0) // no attributes
        writeInt(out, 4, MAGIC_COOKIE)
        transactionId.copyInto(out, HEADER_BYTES - TRANSACTION_BYTES)
        return out
    }

    /**
     * The mapped transport address out of a Binding success [packet] of
     * [length] bytes, or null when the packet is not a well-formed success
     * response echoing [transactionId].
     *
     * XOR-MAPPED-ADDRESS (RFC 5389) wins over the legacy MAPPED-ADDRESS; the
     * legacy form wins over nothing.
     */
    fun mappedAddress(
        packet: ByteArray,
        length: Int,
        transactionId: ByteArray,
    ): InetSocketAddress? {
        if (length < HEADER_BYTES) return null
        if (readShort(packet, 0) != BINDING_RESPONSE) return null
        if (readInt(packet, 4) != MAGIC_COOKIE) return null
        // The transaction id is bytes 8..19; a response to an earlier or foreign request is
        // rejected here.
        if (!(0 until TRANSACTION_BYTES).all { packet[8 + it] == transactionId[it] }) return null

        // Trusts the header's own length field but never past the bytes received, so a truncated
        // datagram cannot send the walk beyond what arrived.
        val attributesEnd = minOf(length, HEADER_BYTES + readShort(packet, 2))
        var fallback: InetSocketAddress? = null
        var at = HEADER_BYTES
        while (at + 4 <= attributesEnd) {
            val type = readShort(packet, at)
            val valueLength = readShort(packet, at + 2)
            val value = at + 4
            // An attribute whose value would run past the end stops the walk; whatever fallback
            // was found so far is still returned.
            if (value + valueLength > attributesEnd) break
            when (type) {
                ATTR_XOR_MAPPED_ADDRESS ->
                    readAddress(packet, value, valueLength, transactionId, xor = true)?.let { return it }
                // Only the first MAPPED-ADDRESS is kept, and only if it parses; a later valid
                // XOR-MAPPED-ADDRESS still wins by returning at once.
                ATTR_MAPPED_ADDRESS -> if (fallback == null) fallback =
                    readAddress(packet, value, valueLength, transactionId, xor = false)
            }
            // Attributes pad their values to 4-byte boundaries.
            at = value + valueLength + (4 - valueLength % 4) % 4
        }
        return fallback
    }

    private fun readAddress(
        packet: ByteArray,
        at: Int,
        length: Int,
        transactionId: ByteArray,
        xor: Boolean,
    ): InetSocketAddress? {
        // A value under 8 bytes cannot hold even an IPv4 address; IPv6 lengths are checked again
        // once the family is known.
        if (length < 8) return null // family + port + at least 4 address bytes
        val family = packet[at + 1].toInt() and 0xff
        val addressLength = when (family) {
            FAMILY_IPV4 -> 4
            FAMILY_IPV6 -> 16
            else -> return null // unknown family: an address we cannot hand out
        }
        if (length < 4 + addressLength) return null
        var port = readShort(packet, at + 2)
        val address = packet.copyOfRange(at + 4, at + 4 + addressLength)
        if (xor) {
            // XOR with the top 16 bits of the magic cookie; with cookie 0x2112A442 the port is
            // XORed with 0x2112.
            port = port xor (MAGIC_COOKIE ushr 16)
            // The mask is the magic cookie, plus the transaction id for IPv6.
            val mask = ByteArray(addressLength)
            // IPv4 uses only the first 4 mask bytes, the cookie; IPv6 takes the 12-byte
            // transaction id into bytes 4..15, so the mask is 16 bytes.
            writeInt(mask, 0, MAGIC_COOKIE)
            if (addressLength == 16) {
                transactionId.copyInto(mask, 4)
            }
            for (i in address.indices) address[i] = (address[i].toInt() xor mask[i].toInt()).toByte()
        }
        // getByAddress rejects lengths other than 4 or 16; any failure becomes null and is not
        // thrown.
        return runCatching { InetSocketAddress(InetAddress.getByAddress(address), port) }.getOrNull()
    }

    /**
     * The reflexive address of [socket]: each server in [servers] is tried up
     * to [attempts] times, and the first mapped address found is returned.
     * Restores the socket's own receive timeout on the way out. The socket is
     * left open.
     */
    fun reflexiveAddress(
        socket: DatagramSocket,
        servers: List<InetSocketAddress> = DEFAULT_SERVERS,
        timeoutMs: Int = 800,
        attempts: Int = 2,
    ): InetSocketAddress? {
        // The timeout is swapped for the probe and restored in finally, even when a server answers
        // early or send throws.
        val previousTimeout = socket.soTimeout
        socket.soTimeout = timeoutMs
        try {
            for (rawServer in servers) {
                val server =
                    runCatching { if (rawServer.isUnresolved) InetSocketAddress(rawServer.hostString, rawServer.port) else rawServer }
                        .getOrNull() ?: continue
                if (server.isUnresolved) continue
                repeat(attempts) {
                    val transactionId = newTransactionId()
                    val request = bindingRequest(transactionId)
                    // A timeout, send failure or malformed reply counts as a failed attempt only;
                    // the next attempt uses a fresh transaction id.
                    val mapped = runCatching {
                        socket.send(DatagramPacket(request, request.size, server))
                        // A new buffer each attempt, since mappedAddress reads it after receive; a
                        // reply longer than 576 bytes is truncated and its later attributes are
                        // cut by the length bound.
                        val buffer = ByteArray(576) // buffer for one response datagram
                        val response = DatagramPacket(buffer, buffer.size)
                        socket.receive(response)
                        mappedAddress(buffer, response.length, transactionId)
                    }.getOrNull()
                    if (mapped != null) return mapped
                }
            }
            return null
        } finally {
            socket.soTimeout = previousTimeout
        }
    }

    private fun writeShort(out: ByteArray, at: Int, value: Int) {
        out[at] = (value ushr 8).toByte()
        out[at + 1] = value.toByte()
    }

    private fun writeInt(out: ByteArray, at: Int, value: Int) {
        out[at] = (value ushr 24).toByte()
        out[at + 1] = (value ushr 16).toByte()
        out[at + 2] = (value ushr 8).toByte()
        out[at + 3] = value.toByte()
    }

    /**
     * Bytes are masked with 0xff so sign extension cannot set high bits; the result is 0..65535.
     */
    private fun readShort(packet: ByteArray, at: Int): Int =
        ((packet[at].toInt() and 0xff) shl 8) or (packet[at + 1].toInt() and 0xff)

    private fun readInt(packet: ByteArray, at: Int): Int =
        ((packet[at].toInt() and 0xff) shl 24) or
            ((packet[at + 1].toInt() and 0xff) shl 16) or
            ((packet[at + 2].toInt() and 0xff) shl 8) or
            (packet[at + 3].toInt() and 0xff)
}
