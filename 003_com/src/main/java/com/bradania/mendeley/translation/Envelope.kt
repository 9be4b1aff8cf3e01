/*
 * Encrypts and authenticates byte arrays with AES-256-GCM, using 32-byte keys from newKey or
 * derived from a pairing code by PBKDF2. seal puts a fresh random nonce in front of the ciphertext
 * and tag. open splits that nonce off again and returns null on any failure.
 */
package com.bradania.mendeley.translation

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object Envelope {
    private val random = SecureRandom()
    const val KEY_BYTES = 32
    const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    /** Size of the smallest sealed box: the nonce plus the GCM tag. */
    const val MIN_BOX_BYTES = NONCE_BYTES + TAG_BITS / 8

    fun newKey(): ByteArray = ByteArray(KEY_BYTES).also { random.nextBytes(it) }

    /** AES-GCM seal; output is `nonce(12) || ciphertext || tag(16)`. */
    fun seal(key: ByteArray, plaintext: ByteArray): ByteArray {
        require(key.size == KEY_BYTES)
        // A new nonce is drawn on each call, since GCM must not reuse a nonce under the same key.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        return nonce + cipher.doFinal(plaintext)
    }

    fun open(key: ByteArray, sealed: ByteArray): ByteArray? {
        // Inputs of 13 to 27 bytes pass this check. doFinal then throws because they hold no full
        // tag, and runCatching turns that into null.
        if (key.size != KEY_BYTES || sealed.size <= NONCE_BYTES) return null
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, sealed.copyOfRange(0, NONCE_BYTES)),
            )
            cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
        }.getOrNull()
    }

    /** Derives a key from a pairing code with PBKDF2-HMAC-SHA256, 120k iterations. */
    fun keyFromPairingCode(code: String, salt: ByteArray): ByteArray {
        // The key length is given in bits: 32 * 8 = 256.
        val spec = PBEKeySpec(code.toCharArray(), salt, 120_000, KEY_BYTES * 8)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }
}
