package com.bradania.mendeley.translation

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pairs a device with the app by typing a short code.
 *
 * Both sides run CPace over the code and the session id built from the two nonces. A wrong code leaves the two sides with
 * different keys, so every confirmation refuses. From the shared ISK come two directional confirmations and two keys.
 */
object CodePairing {
    /** The pairing protocol version. */
    const val VERSION = 2

    /**
     * Sixteen random bytes per nonce, so the sid is 32 bytes.
     */
    const val NONCE_BYTES = 16
    /**
     * An X25519 u-coordinate is always 32 bytes.
     */
    const val SHARE_BYTES = 32

    // Channel identifier: the protocol name, length-value encoded. Domain separation, not secrecy.
    val CI = Cpace.lvCat("bradania-pair-v2".toByteArray())
    val AD_DEVICE = "device".toByteArray()
    val AD_HOST = "host".toByteArray()

    /**
     * The outcome of one pairing, from whichever side. [deviceConfirm]/[hostConfirm] are each party's MAC over its own CPace share
     * and associated data. [sealKey] and [deviceKey] are derived from the ISK.
     */
    class Keys(
        val deviceConfirm: ByteArray,
        val hostConfirm: ByteArray,
        val sealKey: ByteArray,
        val deviceKey: ByteArray,
    )

    /** A host-side step: the host's CPace share for the device this answers, and the derived keys. */
    class HostRun(val share: ByteArray, val keys: Keys)

    /** Fresh randomness for one pairing. Both nonces enter the SID in order, window nonce first. */
    fun newNonce(): ByteArray = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }

    private val random = SecureRandom()

    /** The host's answer to one device. */
    fun respond(
        code: String,
        windowNonce: ByteArray,
        deviceNonce: ByteArray,
        deviceShare: ByteArray,
        scalar: ByteArray = newScalar(),
    ): HostRun? {
        // A share of the wrong size is refused before any curve work, so the caller gets null and
        // no keys.
        if (deviceShare.size != SHARE_BYTES) return null
        // Window nonce first, then device nonce. The device builds the same bytes, and any other
        // order gives a different generator and keys.
        val sid = windowNonce + deviceNonce
        // Kotlin encodes the code as UTF-8, so both sides must type exactly the same characters.
        val password = code.toByteArray()
        val hostShare = Curve25519.x25519(scalar, Cpace.generator(password, CI, sid))
        val k = Curve25519.x25519(scalar, deviceShare)
        // An all-zero shared point means the peer sent a low-order point. Going on would make k
        // independent of the code.
        if (Curve25519.isZero(k)) return null // a low-order point from the peer
        // Device share and data always come first, on both sides. That keeps the ISK the same
        // whichever party computes it.
        val isk = Cpace.isk(sid, k, deviceShare, AD_DEVICE, hostShare, AD_HOST)
        return HostRun(hostShare, keys(sid, isk, deviceShare, hostShare))
    }

    /** One device introduction: the device's CPace share, and a finisher over the host's. */
    class DeviceRun(
        code: String,
        private val windowNonce: ByteArray,
        val deviceNonce: ByteArray,
        private val scalar: ByteArray,
    ) {
        /**
         * Built the same way as the host's sid in respond, window nonce first.
         */
        private val sid = windowNonce + deviceNonce
        val share = Curve25519.x25519(scalar, Cpace.generator(code.toByteArray(), CI, sid))

        /**
         * Each introduction gets a fresh nonce and scalar, so retrying with the same code gives
         * new shares.
         */
        constructor(code: String, windowNonce: ByteArray) : this(code, windowNonce, newNonce(), newScalar())

        /** Null when the host's share has the wrong size or is a low-order point. */
        fun finish(hostShare: ByteArray): Keys? {
            if (hostShare.size != SHARE_BYTES) return null
            val k = Curve25519.x25519(scalar, hostShare)
            // Same low-order check as the host side.
            if (Curve25519.isZero(k)) return null
            val isk = Cpace.isk(sid, k, share, AD_DEVICE, hostShare, AD_HOST)
            return keys(sid, isk, share, hostShare)
        }
    }

    /** A confirmation test that does not return early on the first byte that differs. */
    fun sameTag(
        a: ByteArray,
        b: ByteArray,
    ): Boolean = MessageDigest.isEqual(a, b)

    // Each party's confirmation is an HMAC over its own share and associated data, so the two directions never match each other.
    // The seal and device keys are HKDF-derived from the ISK.
    internal fun keys(
        sid: ByteArray,
        isk: ByteArray,
        deviceShare: ByteArray,
        hostShare: ByteArray,
    ): Keys {
        // One MAC key for both confirmations, bound to the session id and the ISK.
        val macKey = MessageDigest.getInstance("SHA-512").digest("CPaceMac".toByteArray() + sid + isk)
        // Both sides compute both confirmations. Each side checks the other's with sameTag.
        return Keys(
            deviceConfirm = hmac("HmacSHA512", macKey, Cpace.lvCat(deviceShare, AD_DEVICE)),
            hostConfirm = hmac("HmacSHA512", macKey, Cpace.lvCat(hostShare, AD_HOST)),
            sealKey = hkdf(isk, sid, "bradania-pair-v2 introduction"),
            deviceKey = hkdf(isk, sid, "bradania-pair-v2 device key"),
        )
    }

    private fun hkdf(
        ikm: ByteArray,
        salt: ByteArray,
        info: String,
    ): ByteArray {
        // HKDF-SHA256 with a single expand block, giving 32 bytes.
        val prk = hmac("HmacSHA256", salt, ikm)
        val infoBytes = info.toByteArray()
        // Appending 0x01 gives the first HKDF expand block. One HMAC-SHA256 block is 32 bytes,
        // which is all that is taken.
        return hmac("HmacSHA256", prk, infoBytes + byteArrayOf(0x01))
    }

    private fun hmac(
        algorithm: String,
        key: ByteArray,
        data: ByteArray,
    ): ByteArray = Mac.getInstance(algorithm).run {
        init(SecretKeySpec(key, algorithm))
        doFinal(data)
    }

    /**
     * Any 32 random bytes will do, because X25519 clamps the scalar itself.
     */
    private fun newScalar(): ByteArray = ByteArray(32).also { random.nextBytes(it) }
}
