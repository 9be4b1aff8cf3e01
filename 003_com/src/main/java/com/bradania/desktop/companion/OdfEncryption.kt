/*
 * Decrypts encrypted OpenDocument content that the package manifest describes. partsOf and parts
 * turn each manifest file-entry with encryption-data into a Part. A Part's decrypt hashes the
 * password with the start-key digest, stretches it with PBKDF2-HMAC-SHA1 through partKey,
 * deciphers AES-CBC or Blowfish-CFB, checks the first KiB against the manifest checksum, and
 * inflates the result. decryptPackage handles only the encrypted-package entry: it derives an
 * Argon2id key from the SHA-256 of the password and opens AES-256-GCM. Both paths end in inflate,
 * which must produce exactly the size the manifest records, and both report a null password before
 * any key derivation.
 */
package com.bradania.desktop.companion

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.w3c.dom.Element

/**
 * OpenDocument protection: the manifest carries a PBKDF2 key derivation per part, and the
 * package itself carries an Argon2id/AES-256-GCM one. A wrong password is caught by the
 * checksum or the tag, and both are checked.
 */
object OdfEncryption {
    const val MANIFEST = "META-INF/manifest.xml"
    /**
     * The manifest full-path that marks the Argon2id/AES-GCM package, as opposed to a
     * PBKDF2-protected part.
     */
    const val WHOLESOME_PART = "encrypted-package"

    /** One part as the manifest describes it, and how to decrypt it. */
    class Part(
        val size: Long,
        private val checksumType: String,
        private val checksum: ByteArray,
        private val cipher: String,
        private val iv: ByteArray,
        private val startKeyHash: String,
        private val keySize: Int,
        private val iterations: Int,
        private val salt: ByteArray,
    ) {
        /**
         * Builds a decrypting cipher from the derived key and the part's own IV, so the CBC and
         * CFB branches of decrypt both use the manifest's initialisation vector.
         */
        private fun cipherOf(transformation: String, algorithm: String, key: ByteArray): Cipher =
            Cipher.getInstance(transformation)
                .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, algorithm), IvParameterSpec(iv)) }

        /**
         * The part's real uncompressed bytes. CBC's padding is stripped exactly, and the leading
         * KiB of the decrypted bytes is hashed against the checksum, so a wrong password is caught
         * here rather than handed to the inflater to fail with something vaguer.
         */
        fun decrypt(encrypted: ByteArray, password: String?): ByteArray {
            // A null password is reported as needed rather than wrong, and this happens before any
            // key derivation is spent on it.
            if (password == null) throw PasswordRequiredException(wrongPassword = false)
            val key = partKey(startKeyHash, password, salt, iterations, keySize)
            val compressed = if (cipher == "AES") {
                // CBC with NoPadding needs whole 16-byte blocks and a 16-byte IV, so a part that
                // fails these checks is reported as malformed rather than as a password problem.
                if (encrypted.isEmpty() || encrypted.size % 16 != 0 || iv.size != 16)
                    throw UnreadableDocumentException("an encrypted part of ${encrypted.size} bytes")
                val padded = cipherOf("AES/CBC/NoPadding", "AES", key).doFinal(encrypted)
                // The last byte gives the padding length, so 0x05 drops five bytes; only that byte
                // is checked, against 1..16.
                val cut = padded[padded.size - 1].toInt() and 0xff
                // A wrong password turns the last block into noise, so its padding is noise too.
                if (cut !in 1..16) throw PasswordRequiredException(wrongPassword = true)
                padded.copyOf(padded.size - cut)
            } else {
                // Blowfish has 8-byte blocks, so CFB needs an 8-byte IV, and because CFB runs as a
                // stream no padding is stripped.
                if (iv.size != 8) throw UnreadableDocumentException("an initialisation vector of ${iv.size} bytes")
                cipherOf("Blowfish/CFB/NoPadding", "Blowfish", key).doFinal(encrypted)
            }
            // The checksum covers at most the first 1024 decrypted, still-compressed bytes, so a
            // 300-byte part is hashed whole.
            val leading = compressed.copyOf(minOf(1024, compressed.size))
            if (!DocumentProtection.same(DocumentProtection.digest(checksumType, leading), checksum))
                throw PasswordRequiredException(wrongPassword = true)
            // The decrypted bytes are raw deflate data, and inflate holds them to the manifest's
            // uncompressed size.
            return inflate(compressed, size)
        }
    }

    /** Every encrypted part the manifest describes, or nothing when there are none. */
    fun partsOf(bytes: ByteArray): Map<String, Part> {
        // The manifest is decoded as UTF-8 text so that a plain substring test can skip parsing
        // manifests with no encryption at all.
        val text = String(bytes, Charsets.UTF_8)
        if ("encryption-data" !in text) return emptyMap()
        // Only the first DOCTYPE with no internal subset is removed, because the character class
        // stops at '[' as well as '>'.
        val doc = text.replaceFirst(Regex("<!DOCTYPE[^>\\[]*>"), "")
        // Any parse error is rethrown as UnreadableDocumentException, with the cause kept.
        val dom = try {
            XmlParts.dom(doc.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw UnreadableDocumentException("the manifest does not parse", e)
        }
        return parts(dom)
    }

    /** The wholesome part is the package, and it is always AES-256-GCM under an Argon2id key. */
    fun decryptPackage(manifestBytes: ByteArray?, encrypted: ByteArray, password: String?): ByteArray {
        // The explicit rethrow stops the general catch below from rewrapping the "no manifest"
        // exception as a parse failure.
        val manifest = try {
            XmlParts.dom(
                manifestBytes ?: throw UnreadableDocumentException("no manifest"),
            )
        } catch (e: UnreadableDocumentException) {
            throw e
        } catch (e: Exception) {
            throw UnreadableDocumentException("the manifest does not parse", e)
        }
        // Only the file-entry whose full-path is encrypted-package is used, and other entries are
        // ignored here.
        val entry = XmlParts.children(manifest).firstOrNull {
            XmlParts.run { it.local } == "file-entry" && XmlParts.attr(it, "full-path") == WHOLESOME_PART
        } ?: throw UnreadableDocumentException("the package is not in the manifest")
        val data = XmlParts.child(entry, "encryption-data")
            ?: throw UnreadableDocumentException("no encryption data for the package")
        val algorithm = XmlParts.child(data, "algorithm")?.let { XmlParts.attr(it, "algorithm-name") }.orEmpty()
        val kdf = XmlParts.child(data, "key-derivation")
            ?: throw UnreadableDocumentException("no key derivation")
        val startKey = XmlParts.child(data, "start-key-generation")
            ?.let { XmlParts.attr(it, "start-key-generation-name") }.orEmpty()
        // Every algorithm, derivation and parameter is validated before the password is looked at,
        // so an unsupported or damaged package is reported as unreadable even when no password was
        // given.
        if (!algorithm.endsWith("#aes256-gcm"))
            throw UnreadableDocumentException("cipher ${algorithm.substringAfterLast('#')}")
        if (!XmlParts.attr(kdf, "key-derivation-name").orEmpty().endsWith(":argon2id"))
            throw UnreadableDocumentException("key derivation ${XmlParts.attr(kdf, "key-derivation-name")}")
        if (!startKey.endsWith("#sha256")) throw UnreadableDocumentException("start key $startKey")
        // The bounds are 1..64 passes, 8 KiB up to MAX_ARGON2_KIB of memory, and 1..64 lanes with
        // at least 8 KiB per lane: memory 64 allows up to 8 lanes, while 9 lanes would need 72.
        val iterations = XmlParts.attr(kdf, "argon2-iterations")?.toIntOrNull()
            ?.takeIf { it in 1..64 } ?: throw UnreadableDocumentException("Argon2 passes")
        val memory = XmlParts.attr(kdf, "argon2-memory")?.toIntOrNull()
            ?.takeIf { it in 8..MAX_ARGON2_KIB } ?: throw UnreadableDocumentException("Argon2 memory")
        val lanes = XmlParts.attr(kdf, "argon2-lanes")?.toIntOrNull()
            ?.takeIf { it in 1..64 && memory >= 8 * it } ?: throw UnreadableDocumentException("Argon2 lanes")
        val salt = base64(XmlParts.attr(kdf, "salt"))
        val size = XmlParts.attr(entry, "size")?.toLongOrNull()
            ?.takeIf { it in 0..MAX_PART_BYTES } ?: throw UnreadableDocumentException("no size for the package")
        // The part must hold at least the 12-byte IV and the 16-byte tag, 28 bytes in all, which
        // would decrypt to nothing.
        if (encrypted.size < GCM_IV + GCM_TAG) throw UnreadableDocumentException("the package is cut short")
        if (password == null) throw PasswordRequiredException(wrongPassword = false)
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        // The Argon2id input is the SHA-256 of the UTF-8 password, matching the sha256 start key
        // required above, and the output is a 32-byte AES-256 key.
        val key = Argon2id.hash(
            DocumentProtection.digest("SHA-256", passwordBytes),
            salt, iterations, memory, lanes, 32,
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is the first GCM_IV bytes of the part, and the tag length is 128 bits, matching
        // GCM_TAG.
        cipher.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, encrypted, 0, GCM_IV),
        )
        // The tag follows the ciphertext in the part, which is also how the JRE expects it.
        val deflated = try {
            // Everything after the IV, ciphertext and tag together, goes to doFinal in one call.
            cipher.doFinal(encrypted, GCM_IV, encrypted.size - GCM_IV)
        } catch (e: AEADBadTagException) {
            // A tag mismatch is reported as a wrong password, and no plaintext is returned.
            throw PasswordRequiredException(wrongPassword = true)
        }
        return inflate(deflated, size)
    }

    /**
     * Collects each file-entry child that has both a full-path and encryption-data, skipping
     * entries that lack either; a path listed twice keeps its last Part.
     */
    fun parts(manifest: Element): Map<String, Part> {
        val out = HashMap<String, Part>()
        for (entry in XmlParts.children(manifest)) {
            if (XmlParts.run { entry.local } != "file-entry") continue
            val path = XmlParts.attr(entry, "full-path") ?: continue
            val data = XmlParts.child(entry, "encryption-data") ?: continue
            out[path] = part(entry, data)
        }
        return out
    }

    private fun part(entry: Element, data: Element): Part {
        val algorithm = XmlParts.child(data, "algorithm")?.let { XmlParts.attr(it, "algorithm-name") }.orEmpty()
        val kdf = XmlParts.child(data, "key-derivation")
            ?: throw UnreadableDocumentException("no key derivation")
        // Per-part encryption accepts only PBKDF2, and the name is compared whole and
        // case-insensitively, unlike the suffix tests used for the package's Argon2id.
        if (!XmlParts.attr(kdf, "key-derivation-name").orEmpty().equals("PBKDF2", ignoreCase = true))
            throw UnreadableDocumentException("key derivation ${XmlParts.attr(kdf, "key-derivation-name").orEmpty().substringAfterLast(':')}")
        // The cipher is named either by a URI ending in #aes256-cbc or #blowfish, or by the plain
        // name Blowfish CFB; anything else is rejected.
        val cipher = when {
            algorithm.endsWith("#aes256-cbc") -> "AES"
            algorithm.equals("Blowfish CFB", ignoreCase = true) || algorithm.endsWith("#blowfish") -> "Blowfish"
            else -> throw UnreadableDocumentException("cipher ${algorithm.substringAfterLast('#')}")
        }
        val startKey = XmlParts.child(data, "start-key-generation")
            ?.let { XmlParts.attr(it, "start-key-generation-name") }
        val checksumType = XmlParts.attr(data, "checksum-type").orEmpty()
        val size = XmlParts.attr(entry, "size")?.toLongOrNull()
            ?.takeIf { it in 0..MAX_PART_BYTES } ?: throw UnreadableDocumentException("no size for an encrypted part")
        // Checksum types map to JCA digest names, and the Part stores that JCA name rather than
        // the manifest's text.
        val digest = when {
            checksumType.endsWith("#sha256-1k") -> "SHA-256"
            checksumType.equals("SHA1/1K", ignoreCase = true) || checksumType.endsWith("#sha1-1k") -> "SHA-1"
            else -> throw UnreadableDocumentException("checksum $checksumType")
        }
        val checksum = base64(XmlParts.attr(data, "checksum"))
        val iv = base64(XmlParts.child(data, "algorithm")?.let { XmlParts.attr(it, "initialisation-vector") })
        // With no start-key element the password is hashed with SHA-1, so SHA-256 is used only
        // when it is named explicitly.
        val startKeyHash = when {
            startKey == null || startKey.equals("SHA1", ignoreCase = true) || startKey.endsWith("#sha1") -> "SHA-1"
            startKey.endsWith("#sha256") -> "SHA-256"
            else -> throw UnreadableDocumentException("start key $startKey")
        }
        // An absent or out-of-range key size falls back to the cipher's natural one.
        val keySize = XmlParts.attr(kdf, "key-size")?.toIntOrNull()?.takeIf { it in 8..64 }
            ?: if (cipher == "AES") 32 else 16
        // Iteration counts outside 1..MAX_ITERATIONS are refused rather than clamped.
        val iterations = XmlParts.attr(kdf, "iteration-count")?.toIntOrNull()
            ?.takeIf { it in 1..MAX_ITERATIONS } ?: throw UnreadableDocumentException("iteration count")
        return Part(size, digest, checksum, cipher, iv, startKeyHash, keySize, iterations, base64(XmlParts.attr(kdf, "salt")))
    }

    /**
     * A missing value fails the !! inside runCatching, so a null value and malformed base64 both
     * become the same UnreadableDocumentException; surrounding whitespace is trimmed first.
     */
    private fun base64(value: String?): ByteArray = runCatching {
        Base64.getDecoder().decode(value!!.trim())
    }.getOrElse {
        throw UnreadableDocumentException("a protection value is not base64")
    }

    /**
     * The password's UTF-8 bytes are hashed with the start-key digest, and that hash, not the
     * password itself, is the PBKDF2 input.
     */
    fun partKey(startKeyHash: String, password: String, salt: ByteArray, iterations: Int, keySize: Int): ByteArray {
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        return pbkdf2HmacSha1(DocumentProtection.digest(startKeyHash, passwordBytes), salt, iterations, keySize)
    }

    /** PBKDF2 in HMAC-SHA1 over a raw byte password. */
    fun pbkdf2HmacSha1(password: ByteArray, salt: ByteArray, iterations: Int, keySize: Int): ByteArray {
        // One HMAC keyed with the password serves every iteration and block, since doFinal resets
        // it after each use.
        val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(password, "HmacSHA1")) }
        val out = ByteArray(keySize)
        var done = 0
        var block = 1
        // Each pass yields one 20-byte HMAC-SHA1 block: a 32-byte key takes block 1 whole and the
        // first 12 bytes of block 2.
        while (done < keySize) {
            hmac.update(salt)
            // The block counter, starting at 1, follows the salt in each block's first HMAC input,
            // with le32's byte order reversed.
            hmac.update(DocumentProtection.le32(block).reversedArray())
            var t = hmac.doFinal()
            val u = t.copyOf()
            // Each further iteration hashes the previous HMAC output and XORs it into the running
            // block, so with iterations 1 the block is the first HMAC unchanged.
            for (i in 1 until iterations) {
                t = hmac.doFinal(t)
                for (b in u.indices) u[b] = (u[b].toInt() xor t[b].toInt()).toByte()
            }
            val n = minOf(u.size, keySize - done)
            u.copyInto(out, done, 0, n)
            done += n
            block++
        }
        return out
    }

    private fun inflate(compressed: ByteArray, size: Long): ByteArray {
        // Nowrap mode reads raw deflate with no zlib header or trailer.
        val inflater = Inflater(true)
        try {
            inflater.setInput(compressed)
            // The recorded uncompressed size is both the buffer and the check: a decrypted part
            // that inflates to more than it said is not the part.
            val out = ByteArrayOutputStream(size.toInt().coerceAtMost(1 shl 20))
            val buffer = ByteArray(64 * 1024)
            // Inflating stops once the output passes the recorded size, so oversized data
            // overshoots by at most one 64 KiB buffer; with size 100 and 150 real bytes, one pass
            // writes 150 and the check below fails.
            while (!inflater.finished() && out.size() <= size) {
                val read = inflater.inflate(buffer)
                // A zero read that wants more input or a dictionary means the stream is cut short,
                // so the loop ends and the size check reports it.
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, read)
            }
            if (out.size().toLong() != size)
                throw UnreadableDocumentException("a decrypted part is ${out.size()} bytes, not $size")
            return out.toByteArray()
        } catch (e: DataFormatException) {
            throw UnreadableDocumentException("a decrypted part does not inflate", e)
        } finally {
            // Releases the inflater's native memory on every path, including the exceptions above.
            inflater.end()
        }
    }

    /**
     * The GCM nonce length in bytes, read from the front of the package part.
     */
    private const val GCM_IV = 12
    /**
     * The GCM tag length in bytes, which is the 128 bits passed to GCMParameterSpec.
     */
    private const val GCM_TAG = 16

    // Upper bounds on what a manifest may ask for.
    private const val MAX_ITERATIONS = 20_000_000
    /**
     * Argon2 memory is counted in KiB, so this allows up to 1 GiB.
     */
    private const val MAX_ARGON2_KIB = 1 shl 20
    /**
     * 256 MiB is the largest uncompressed size accepted for any part or for the package.
     */
    private const val MAX_PART_BYTES = 256L shl 20
}
