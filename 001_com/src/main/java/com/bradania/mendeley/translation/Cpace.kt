/*
 * Implements the CPace building blocks. lvCat length-prefixes byte strings and joins them.
 * generator hashes the password together with channel and session data, then maps the hash to a
 * curve u-coordinate through Curve25519.decodeU, Elligator 2 and Curve25519.encode, returning the
 * 32-byte form that Curve25519.x25519 takes. isk hashes the shared point with both parties'
 * messages. Both sides must pass the same sid, ci and transcript order, because every input goes
 * into the hashes.
 */
package com.bradania.mendeley.translation

import java.math.BigInteger
import java.security.MessageDigest

/**
 * CPace (CFRG draft) on X25519 with SHA-512: the length-value encoding, the password-derived
 * generator (Elligator 2 on Curve25519) and the intermediate session key.
 */
object Cpace {
    /**
     * Domain tags: DSI starts the generator string and DSI_ISK starts the session key hash, so the
     * inputs of the two hashes begin differently.
     */
    private val DSI = "CPace255".toByteArray()
    private val DSI_ISK = "CPace255_ISK".toByteArray()

    /** SHA-512's input block size, the length the generator string is padded towards. */
    private const val S_IN_BYTES = 128

    /**
     * The coefficient of the curve equation u³ + J·u² + u, which gx1 below evaluates.
     */
    private val J = BigInteger.valueOf(486662)

    /** Each part prefixed by its length (LEB128), concatenated. */
    fun lvCat(vararg parts: ByteArray): ByteArray =
        parts.fold(ByteArray(0)) { acc, part -> acc + leb128(part.size) + part }

    /** The generator for [password] in channel [ci] and session [sid], as a u-coordinate. */
    fun generator(password: ByteArray, ci: ByteArray, sid: ByteArray): ByteArray {
        // The subtracted 1 leaves room for the pad's own length byte. For example, with an 8-byte
        // password: the password costs 1 + 8 = 9 bytes, the 8-byte DSI costs 9, and zpad = 128 − 1
        // − 9 − 9 = 109. With its length byte, the pad brings the prefix to exactly 128 bytes. A
        // long password makes zpad 0.
        val zpad = maxOf(0, S_IN_BYTES - 1 - (leb128(password.size).size + password.size) - (leb128(DSI.size).size + DSI.size))
        // Only the first 32 of the 64 digest bytes are used; decodeU then clears the top bit and
        // reduces the value modulo P.
        val hash = sha512(lvCat(DSI, password, ByteArray(zpad), ci, sid)).copyOf(32)
        return Curve25519.encode(elligator2(Curve25519.decodeU(hash)))
    }

    /** The intermediate session key from the shared point [k] and the ordered transcript. */
    fun isk(sid: ByteArray, k: ByteArray, ya: ByteArray, ada: ByteArray, yb: ByteArray, adb: ByteArray): ByteArray =
        sha512(lvCat(DSI_ISK, sid, k) + lvCat(ya, ada) + lvCat(yb, adb))

    /** RFC 9380's map to Curve25519 (Z = 2), u-coordinate only. */
    private fun elligator2(u: BigInteger): BigInteger {
        val p = Curve25519.P
        var tv1 = (BigInteger.TWO * u * u).mod(p)
        // When 2u² ≡ −1, the value tv1 + 1 is zero and has no inverse, so tv1 is set to 0 and x1
        // becomes −J.
        if (tv1 == p - BigInteger.ONE) tv1 = BigInteger.ZERO
        // The inverse of tv1 + 1 is computed as its (p − 2)th power (Fermat).
        val x1 = (J.negate() * (tv1 + BigInteger.ONE).modPow(p - BigInteger.TWO, p)).mod(p)
        val gx1 = (x1 * ((x1 * (x1 + J)).mod(p) + BigInteger.ONE)).mod(p)
        val x2 = (x1.negate() - J).mod(p)
        // Euler's criterion: gx1^((p−1)/2) is 1 exactly for a nonzero square; a zero gx1 also
        // counts as a square.
        val square = gx1.signum() == 0 || gx1.modPow((p - BigInteger.ONE).shiftRight(1), p) == BigInteger.ONE
        // When gx1 is not a square, x2 = −x1 − J is the u-coordinate that lies on the curve.
        return if (square) x1 else x2
    }

    /**
     * Seven bits per byte, low bits first, with the high bit set while more bytes follow. For
     * example, 300 gives 0xAC 0x02. The do-while loop makes 0 give a single 0x00 byte.
     */
    private fun leb128(value: Int): ByteArray {
        val out = ArrayList<Byte>()
        var v = value
        do {
            var b = v and 0x7f
            v = v ushr 7
            if (v != 0) b = b or 0x80
            out += b.toByte()
        } while (v != 0)
        return out.toByteArray()
    }

    private fun sha512(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(bytes)
}
