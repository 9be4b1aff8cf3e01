package com.bradania.desktop.update

import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies the ed25519 signature published beside each installer.
 *
 * A TLS server certificate proves who answered the download; this proves the
 * file itself is what was published.
 */
object UpdateSignature {

    /** The SPKI-encoded ed25519 public key the updates are checked against. */
    const val PUBLIC_KEY_SPKI_BASE64 =
        "MCowBQYDK2VwAyEA2nTGMTqXj7SHLbXNiQiVKdIeIpdC7BDkgJOElUmXyVU="

    /** A raw ed25519 signature. */
    private const val SIGNATURE_BYTES = 64

    /** True only when [signatureBase64] was made by the matching private key over these exact bytes. */
    fun verify(file: File, signatureBase64: String, publicKeySpkiBase64: String = PUBLIC_KEY_SPKI_BASE64): Boolean =
        verifyFed(signatureBase64, publicKeySpkiBase64) { signature ->
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                // Streams in 64 KiB chunks so large installers are never read into memory whole.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    signature.update(buffer, 0, read)
                }
            }
        }

    /** Same check over an in-memory byte array. */
    fun verify(data: ByteArray, signatureBase64: String, publicKeySpkiBase64: String = PUBLIC_KEY_SPKI_BASE64): Boolean =
        verifyFed(signatureBase64, publicKeySpkiBase64) { it.update(data) }

    /**
     * Any exception, from bad Base64, an unknown algorithm, an unreadable file or a malformed key,
     * turns into false, so callers see only a yes or no.
     */
    private inline fun verifyFed(
        signatureBase64: String,
        publicKeySpkiBase64: String,
        feed: (Signature) -> Unit,
    ): Boolean = runCatching {
        val signature = Base64.getDecoder().decode(signatureBase64.trim())
        // Rejects a wrong-length signature before building the verifier; the local return exits
        // the whole check as false.
        if (signature.size != SIGNATURE_BYTES) return false
        val signer = verifier(publicKeySpkiBase64)
        feed(signer)
        signer.verify(signature)
    }.getOrDefault(false)

    /**
     * A fresh Signature per call, since the object holds feed state and must not be shared between
     * checks.
     */
    private fun verifier(publicKeySpkiBase64: String): Signature {
        val key: PublicKey = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeySpkiBase64)))
        return Signature.getInstance("Ed25519").apply { initVerify(key) }
    }
}
