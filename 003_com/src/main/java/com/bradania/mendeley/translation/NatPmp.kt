package com.bradania.mendeley.translation

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * NAT-PMP (RFC 6886): asks the gateway for a UDP port mapping. Each command is one UDP datagram
 * sent to port 5351 on the gateway.
 *
 * The codec is pure logic: the datagrams are plain byte arrays, and an answer is classified from
 * its bytes alone. [requestMapping] is the part that actually talks to the router.
 */
object NatPmp {
    private const val PORT = 5351
    private const val VERSION = 0

    private const val OP_PUBLIC_ADDRESS = 0
    private const val OP_MAP_UDP = 1

    /** One hour. */
    const val DEFAULT_LIFETIME_SECONDS = 3600

    /** Two bytes: version and opcode, nothing else. */
    fun publicAddressRequest(): ByteArray = byteArrayOf(VERSION.toByte(), OP_PUBLIC_ADDRESS.toByte())

    /**
     * A UDP mapping request. By default the external port is asked for as equal to the internal
     * one; the router may answer with a different public port.
     */
    fun mapRequest(
        internalPort: Int,
        externalPort: Int = internalPort,
        lifetimeSeconds: Int = DEFAULT_LIFETIME_SECONDS,
    ): ByteArray {
        // Port 0 is allowed for the external port only, as a request that leaves the public port
        // to the router; the internal port must be a real port.
        require(internalPort in 1..65535 && externalPort in 0..65535)
        // The layout is version, opcode, two reserved zero bytes, internal port, external port,
        // then lifetime, all big-endian: 12 bytes. For example, port 8080 becomes 0x1F 0x90.
        return byteArrayOf(
            VERSION.toByte(), OP_MAP_UDP.toByte(),
            0, 0,
            (internalPort ushr 8).toByte(), internalPort.toByte(),
            (externalPort ushr 8).toByte(), externalPort.toByte(),
            (lifetimeSeconds ushr 24).toByte(), (lifetimeSeconds ushr 16).toByte(),
            (lifetimeSeconds ushr 8).toByte(), lifetimeSeconds.toByte(),
        )
    }

    /** Outcome of a mapping request. */
    sealed interface Result {
        data class Mapped(val publicPort: Int, val lifetimeSeconds: Int) : Result
        /** The answer carried version 2, i.e. the device speaks PCP. */
        data object SpeaksPcp : Result
        /** The router answered with a non-zero result code. */
        data class Refused(val code: Int) : Result
        data object NoAnswer : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * Classifies a mapping answer. Pure, and never reads past the [length] bytes that arrived.
     *
     * Byte 0 decides whether this is NAT-PMP: a full NAT-PMP mapping answer is 16 bytes with a
     * version of 0, while a version of 2 means a PCP answer.
     */
    fun readMapResponse(packet: ByteArray, length: Int, internalPort: Int): Result {
        // Four bytes cover version, opcode and result code, so the checks below can run before the
        // full length is known.
        if (length < 4) return Result.Failed("short answer (${length}B)")
        val version = packet[0].toInt() and 0xFF
        val opcode = packet[1].toInt() and 0xFF
        val code = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
        // Version is checked before opcode so that a PCP reply is reported as such rather than as
        // a wrong opcode.
        if (version == 2) return Result.SpeaksPcp
        if (version != VERSION) return Result.Failed("NAT-PMP version $version")
        // Answers carry the request opcode plus 0x80, so a UDP mapping answer has opcode 0x81.
        if (opcode != 0x80 + OP_MAP_UDP) return Result.Failed("answer to opcode ${opcode - 0x80}")
        if (code != 0) return Result.Refused(code)
        // The length is checked only after the result code, so a short refusal still reports its
        // code.
        if (length < 16) return Result.Failed("mapped, but the answer is ${length}B")
        // Bytes 4 to 7 are skipped here; the internal port is read from bytes 8 and 9.
        val askedFor = ((packet[8].toInt() and 0xFF) shl 8) or (packet[9].toInt() and 0xFF)
        if (askedFor != internalPort) {
            // The answer is for a different internal port than the one requested.
            return Result.Failed("answer for port $askedFor, asked $internalPort")
        }
        val publicPort = ((packet[10].toInt() and 0xFF) shl 8) or (packet[11].toInt() and 0xFF)
        // The lifetime is read as four big-endian bytes into an Int.
        val lifetime = ((packet[12].toInt() and 0xFF) shl 24) or
            ((packet[13].toInt() and 0xFF) shl 16) or
            ((packet[14].toInt() and 0xFF) shl 8) or
            (packet[15].toInt() and 0xFF)
        return Result.Mapped(publicPort = publicPort, lifetimeSeconds = lifetime)
    }

    /**
     * Asks the gateway for a mapping, sending the datagram again when no answer arrives within
     * [timeoutMs], up to [attempts] times.
     */
    fun requestMapping(
        gateway: InetAddress,
        internalPort: Int,
        lifetimeSeconds: Int = DEFAULT_LIFETIME_SECONDS,
        timeoutMs: Int = 700,
        attempts: Int = 2,
    ): Result {
        // The external port is always requested equal to the internal one here.
        val request = mapRequest(internalPort, internalPort, lifetimeSeconds)
        return runCatching {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                // Every attempt sends the same datagram again. The first answer that arrives is
                // classified and returned, even if it is not a success.
                repeat(attempts) {
                    socket.send(DatagramPacket(request, request.size, InetSocketAddress(gateway, PORT)))
                    // 32 bytes exceeds the 16-byte mapping answer, so a full answer fits with room
                    // to spare.
                    val buffer = ByteArray(32)
                    val packet = DatagramPacket(buffer, buffer.size)
                    // Any receive failure, including the socket timeout, counts as no answer and
                    // moves on to the next attempt.
                    val answered = runCatching { socket.receive(packet) }.isSuccess
                    if (answered) return readMapResponse(buffer, packet.length, internalPort)
                }
                // Reached only when every attempt timed out. With attempts of 0, nothing is sent
                // at all.
                Result.NoAnswer
            }
        }.getOrElse { Result.Failed(it.message ?: it::class.simpleName ?: "failed") }
    }
}
