/*
 * Computes X25519 scalar multiplication with BigInteger arithmetic modulo P, using the Montgomery
 * ladder on projective (X:Z) coordinates. decode and decodeU turn 32 little-endian bytes into a
 * field element, and encode writes one back. x25519 chains these steps: clamp the scalar, decode
 * it, run the ladder, then do one inversion to return an affine u-coordinate. Cpace also uses
 * decodeU and encode around its own field map.
 */
package com.bradania.mendeley.translation

import java.math.BigInteger

/** X25519 (RFC 7748) over u-coordinates encoded as 32 little-endian bytes. */
object Curve25519 {
    internal val P: BigInteger = BigInteger.TWO.pow(255) - BigInteger.valueOf(19)
    /**
     * The ladder constant a24 of RFC 7748, used in the doubling step that updates z2.
     */
    private val A24 = BigInteger.valueOf(121665)

    /** The u-coordinate of [scalar] (clamped) times the point [u]; all zeros for a low-order point. */
    fun x25519(scalar: ByteArray, u: ByteArray): ByteArray {
        // copyOf(32) pads a short scalar with zeros or cuts a long one, and leaves the caller's
        // array unchanged.
        val k = scalar.copyOf(32)
        // Clearing the three low bits makes the scalar a multiple of 8.
        k[0] = (k[0].toInt() and 248).toByte()
        // Clears bit 255 and sets bit 254, so the ladder below always starts at a set bit 254.
        k[31] = ((k[31].toInt() and 127) or 64).toByte()
        val n = decode(k)
        val x1 = decodeU(u)
        var x2 = BigInteger.ONE
        var z2 = BigInteger.ZERO
        var x3 = x1
        var z3 = BigInteger.ONE
        var swap = 0
        for (t in 254 downTo 0) {
            val bit = if (n.testBit(t)) 1 else 0
            // swap holds the previous bit, so XOR with the new bit swaps the pairs only when
            // consecutive bits differ.
            swap = swap xor bit
            if (swap == 1) { val tx = x2; x2 = x3; x3 = tx; val tz = z2; z2 = z3; z3 = tz }
            swap = bit
            val a = (x2 + z2).mod(P)
            val aa = (a * a).mod(P)
            val b = (x2 - z2).mod(P)
            val bb = (b * b).mod(P)
            val e = (aa - bb).mod(P)
            val c = (x3 + z3).mod(P)
            val d = (x3 - z3).mod(P)
            val da = (d * a).mod(P)
            val cb = (c * b).mod(P)
            x3 = (da + cb).pow(2).mod(P)
            z3 = (x1 * (da - cb).pow(2)).mod(P)
            x2 = (aa * bb).mod(P)
            z2 = (e * (aa + A24 * e)).mod(P)
        }
        // Applies the swap still pending after bit 0.
        if (swap == 1) { x2 = x3; z2 = z3 }
        // Inverts z2 as z2^(P−2). For a low-order input, z2 ends at zero, 0^(P−2) is 0, and the
        // result encodes as all zeros, which isZero detects.
        return encode((x2 * z2.modPow(P - BigInteger.TWO, P)).mod(P))
    }

    /** Whether [point] is all zeros, checked without stopping at the first non-zero byte. */
    fun isZero(point: ByteArray): Boolean = point.fold(0) { acc, b -> acc or b.toInt() } == 0

    internal fun decode(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

    /** A u-coordinate: little-endian, the top bit ignored. */
    internal fun decodeU(bytes: ByteArray): BigInteger {
        val b = bytes.copyOf(32)
        // The top bit is cleared before decoding; mod P then also reduces values between P and
        // 2^255 − 1.
        b[31] = (b[31].toInt() and 127).toByte()
        return decode(b).mod(P)
    }

    internal fun encode(value: BigInteger): ByteArray {
        val be = value.toByteArray()
        val out = ByteArray(32)
        // toByteArray is big-endian and may carry an extra sign byte. Reading from its end takes
        // the low 32 bytes in little-endian order, and a shorter value leaves the high bytes zero.
        for (i in 0 until minOf(32, be.size)) out[i] = be[be.size - 1 - i]
        return out
    }
}
