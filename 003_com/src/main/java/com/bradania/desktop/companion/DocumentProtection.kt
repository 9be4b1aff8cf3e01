package com.bradania.desktop.companion

import java.security.MessageDigest

/** Shared ECMA-376 password hashing primitives. */
object DocumentProtection {
	/** Spun password hash: salt and UTF-16LE password, then rehashed [spins] times with a counter prefix. */
	fun spunHash(algorithm: String, salt: ByteArray, password: String, spins: Int): ByteArray {
		val md = MessageDigest.getInstance(algorithm)
		md.update(salt)
		// This digest covers salt then password, and it resets the digest for the spin loop.
		var hash = md.digest(password.toByteArray(Charsets.UTF_16LE))
		for (i in 0 until spins) {
			// Each round hashes the little-endian round index, then the previous hash; round 0
			// prefixes 00 00 00 00.
			md.update(le32(i))
			hash = md.digest(hash)
		}
		return hash
	}

	/** The four-byte little-endian counter prefix the KDF spins over. */
	fun le32(value: Int) = byteArrayOf(
		value.toByte(),
		(value ushr 8).toByte(),
		(value ushr 16).toByte(),
		(value ushr 24).toByte(),
	)

	/** Truncate [bytes] to [size], or pad it with [pad] bytes up to [size]. */
	fun fit(bytes: ByteArray, size: Int, pad: Int): ByteArray = if (bytes.size >= size) bytes.copyOf(size) else
		bytes.copyOf(size).also {
			// copyOf pads with zeros, which are then overwritten; fit([1,2], 4, 0x36) gives
			// [1,2,0x36,0x36].
			it.fill(pad.toByte(), bytes.size, size)
		}

	/** Digest of the concatenation of [parts]. */
	fun digest(algorithm: String, vararg parts: ByteArray): ByteArray {
		val md = MessageDigest.getInstance(algorithm)
		parts.forEach(md::update)
		return md.digest()
	}

	/** The JCA name of the hash behind an ECMA-376 algorithm name; null = unsupported. */
	fun digestName(name: String?): String? = when (name?.uppercase()?.replace("-", "")) {
		"SHA512" -> "SHA-512"
		"SHA384" -> "SHA-384"
		"SHA256" -> "SHA-256"
		"SHA1" -> "SHA-1"
		else -> null
	}

	/**
	 * MessageDigest.isEqual compares in time independent of where the arrays differ.
	 */
	fun same(a: ByteArray, b: ByteArray) = MessageDigest.isEqual(a, b)
}
