package com.bradania.zotero.companion

import java.security.MessageDigest

/**
 * Cryptographic helpers shared by the document formats: algorithm naming,
 * password stretching, and comparisons that do not stop early.
 */
internal object DocumentProtection {
    /**
     * Maps a digest name, with or without hyphens, to its `MessageDigest`
     * name; null for anything else.
     */
    fun digestName(name: String?): String? =
        when (name?.uppercase()?.replace("-", "")) {
            "SHA256" -> "SHA-256"
            "SHA384" -> "SHA-384"
            "SHA512" -> "SHA-512"
            "SHA1" -> "SHA-1"
            else -> null
        }

    /** Digest of several buffers, without first concatenating them. */
    fun digest(algorithm: String, vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance(algorithm).run {
            parts.forEach { update(it) }
            digest()
        }

    /** Little-endian 32-bit encoding. */
    fun le32(value: Int): ByteArray =
        byteArrayOf(
            value.toByte(),
            (value ushr 8).toByte(),
            (value ushr 16).toByte(),
            (value ushr 24).toByte(),
        )

    /**
     * `H(n-1 || ... H(0 || H(salt || password)) ...)`, with the password
     * encoded as UTF-16LE.
     */
    fun spunHash(
        algorithm: String,
        salt: ByteArray,
        password: String,
        spins: Int,
    ): ByteArray {
        val digest = MessageDigest.getInstance(algorithm)
        digest.update(salt)
        // The digest resets after each digest call, so the salt applies only to this first hash.
        var hash = digest.digest(password.toByteArray(Charsets.UTF_16LE))
        // Each round hashes the 4-byte little-endian counter before the previous hash; spins of
        // zero or less return the salted hash unchanged.
        repeat(spins) { spin -> hash = digest.digest(le32(spin) + hash) }
        return hash
    }

    /** Padded with [pad] up to [size], or cut to it. */
    fun fit(bytes: ByteArray, size: Int, pad: Int): ByteArray =
        when {
            // Longer input is truncated to size; shorter input keeps its bytes and fills the rest
            // with pad, so fit of 3 bytes to 5 with pad 0x36 appends two 0x36 bytes.
            bytes.size >= size -> bytes.copyOf(size)
            else -> bytes.copyOf(size).also { it.fill(pad.toByte(), bytes.size, size) }
        }

    /** A MAC check compares secrets, and `contentEquals` returns early. */
    fun same(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)
}
