package com.bradania.desktop.update

import java.io.File
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies the Ed25519 detached signatures that protect the self-update channel.
 *
 * A signature is the base64 of the raw 64-byte Ed25519 signature; the public key is SPKI X.509
 * DER, base64. Every failure yields a negative result, never an exception.
 */
object UpdateSignature {

    /** Public key the app verifies against, SPKI X.509 DER, base64. */
    const val PUBLIC_KEY_SPKI_BASE64 = "MCowBQYDK2VwAyEA2nTGMTqXj7SHLbXNiQiVKdIeIpdC7BDkgJOElUmXyVU="

    /** Result of a successful signature verification: the file's SHA-256 and exact verified size. */
    data class Signed(val sha256: String, val bytes: Long)

    /** `true` iff [file] carries a valid signature; see [verified]. */
    fun verify(
        file: File,
        signatureBase64: String,
        publicKeySpkiBase64: String = PUBLIC_KEY_SPKI_BASE64,
    ): Boolean = verified(file, signatureBase64, publicKeySpkiBase64) != null

    /**
     * Verifies a downloaded file and hashes it in the same pass, so the digest covers exactly the
     * bytes the signature was checked against. `null` unless the signature is valid.
     */
    fun verified(
        file: File,
        signatureBase64: String,
        publicKeySpkiBase64: String = PUBLIC_KEY_SPKI_BASE64,
    ): Signed? {
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        val verified = verifyFed(signatureBase64, publicKeySpkiBase64) { verifier ->
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    // A negative read marks end of stream; a zero-length read adds nothing and the
                    // loop continues.
                    if (read < 0) break
                    verifier.update(buffer, 0, read)
                    // The digest and the verifier receive the same chunks, so the hash describes
                    // exactly the bytes whose signature was checked.
                    digest.update(buffer, 0, read)
                    // Counting as Long keeps files above 2 GiB from overflowing the byte total.
                    bytes += read.toLong()
                }
            }
        }
        // The digest is only finished after a valid signature, so callers never get a hash of
        // unverified content.
        if (!verified) return null
        // Lowercase two-digit hex per byte, giving 64 characters, the same form the manifest's
        // sha256 pattern requires.
        return Signed(digest.digest().joinToString("") { "%02x".format(it) }, bytes)
    }

    /**
     * `true` iff [signatureBase64] is a valid Ed25519 signature of [data] under the SPKI
     * [publicKeySpkiBase64]. Returns `false` -- never throws -- on a malformed, wrong-length (not 64
     * bytes), wrong-key or tampered signature.
     */
    fun verify(
        data: ByteArray,
        signatureBase64: String,
        publicKeySpkiBase64: String = PUBLIC_KEY_SPKI_BASE64,
    ): Boolean = verifyFed(signatureBase64, publicKeySpkiBase64) { it.update(data) }

    /** Decodes the signature, lets [feed] supply the signed data, then verifies; `false` on any failure. */
    private inline fun verifyFed(
        signatureBase64: String,
        publicKeySpkiBase64: String,
        feed: (Signature) -> Unit,
    ): Boolean =
        try {
            // Surrounding whitespace, such as a trailing newline from a signature file, is trimmed
            // before decoding; inner whitespace still fails the decode.
            val sig = Base64.getDecoder().decode(signatureBase64.trim())
            // Any length other than 64 is rejected here, before the key is decoded or the file is
            // read.
            if (sig.size != SIGNATURE_BYTES) {
                false
            } else {
                val verifier = verifier(publicKeySpkiBase64)
                // The feed runs inside the try, so an I/O error while reading the file also yields
                // false.
                feed(verifier)
                verifier.verify(sig)
            }
        } catch (e: Throwable) {
            false
        }

    private fun verifier(publicKeySpkiBase64: String): Signature {
        val key = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeySpkiBase64)))
        return Signature.getInstance("Ed25519").also { it.initVerify(key) }
    }

    /** Raw Ed25519 signature length, in bytes. */
    private const val SIGNATURE_BYTES = 64
}
