/*
 * Reads the EncryptionInfo and EncryptedPackage streams from a compound file, picks Agile or
 * Standard decryption from the version numbers at the start of EncryptionInfo, and returns the
 * plaintext package cut to the length stored in the first eight bytes of EncryptedPackage. Both
 * paths derive a key from the password with DocumentProtection.spunHash and check it against the
 * stored verifier before touching the package. A missing or rejected password raises
 * PasswordRequiredException, and malformed or unsupported input raises
 * UnreadableDocumentException. Agile reads its parameters from XML after an eight-byte header,
 * while Standard reads fixed little-endian offsets of a binary header.
 */
package com.bradania.desktop.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.w3c.dom.Element

/**
 * Decrypts password-protected OOXML documents: the bytes on disk are the
 * [CompoundFile] container, and the document sits inside its
 * `EncryptedPackage` stream.
 *
 * Two algorithms are handled. Agile (`EncryptionInfo` 4.4, AES-CBC, iterated
 * spinning of SHA hashes) is decrypted segment by segment, with its integrity
 * check when the descriptor carries one. Standard (`EncryptionInfo` 2.2, 3.2 or
 * 4.2, AES-ECB with a SHA-1 derived key) is decrypted in one pass.
 *
 * Both verify the password against the encrypted verifier before the package
 * is decrypted, so a wrong password can never resolve to garbage.
 */
internal object OoxmlEncryption {

    /** True when [bytes] start with the compound-file signature. */
    fun isCompoundFile(bytes: ByteArray): Boolean =
        bytes.size >= 8 && CompoundFile.SIGNATURE.indices.all { bytes[it] == CompoundFile.SIGNATURE[it] }

    /**
     * Decrypt the `EncryptedPackage` inside [container]. Throws
     * [PasswordRequiredException] when [password] is missing or wrong.
     */
    fun decrypt(container: ByteArray, password: String?): ByteArray {
        val file = CompoundFile(container)
        val info = file.stream("EncryptionInfo") ?: throw UnreadableDocumentException("a compound file without EncryptionInfo")
        val encrypted = file.stream("EncryptedPackage") ?: throw UnreadableDocumentException("no EncryptedPackage")
        // Both streams must hold the eight bytes read next: version and flags in EncryptionInfo,
        // and the size prefix in EncryptedPackage.
        if (info.size < 8 || encrypted.size < 8) throw UnreadableDocumentException("protection streams cut short")
        val header = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN)
        // Versions are little-endian 16-bit values at offsets 0 and 2; bytes 04 00 04 00 give 4.4
        // and go to agile, while 03 00 02 00 give 3.2 and go to standard.
        val major = header.getShort(0).toInt()
        val minor = header.getShort(2).toInt()
        return when {
            major == 4 && minor == 4 -> agile(info, encrypted, password)
            minor == 2 && (major in 2..4) -> {
                // Bit 0x10 of the flags word at offset 4 rejects the file before any password
                // work; flags 0x24 pass, 0x34 fail.
                if (header.getInt(4) and 0x10 != 0) throw UnreadableDocumentException("extensible encryption")
                standard(header, info, encrypted, password)
            }
            else -> throw UnreadableDocumentException("protection version $major.$minor")
        }
    }

    // -- Agile ----------------------------------------------------------------

    private const val SEGMENT = 4096
    /**
     * Upper bound on spinCount, so a descriptor cannot ask for an unbounded number of hash rounds.
     */
    private const val MAX_SPINS = 10_000_000

    /**
     * Parameters of one keyData or encryptedKey element, only ever built by encryptor after its
     * range checks pass.
     */
    private class Encryptor(
        val hash: String,
        val hashSize: Int,
        val keyBits: Int,
        val blockSize: Int,
        val salt: ByteArray,
    )

    /**
     * Accepts only AES, compared ignoring case, with exactly ChainingModeCBC, a 16-byte block, a
     * 128, 192 or 256-bit key, a hash size of 1 to 64 and a hash name that
     * DocumentProtection.digestName recognises.
     */
    private fun encryptor(el: Element): Encryptor {
        if (!XmlParts.attr(el, "cipherAlgorithm").equals("AES", true)) throw UnreadableDocumentException("cipher ${XmlParts.attr(el, "cipherAlgorithm")}")
        if (XmlParts.attr(el, "cipherChaining") != "ChainingModeCBC") throw UnreadableDocumentException("chaining ${XmlParts.attr(el, "cipherChaining")}")
        val hash = DocumentProtection.digestName(XmlParts.attr(el, "hashAlgorithm")) ?: throw UnreadableDocumentException("hash ${XmlParts.attr(el, "hashAlgorithm")}")
        val keyBits = XmlParts.attr(el, "keyBits")?.toIntOrNull()?.takeIf { it == 128 || it == 192 || it == 256 } ?: throw UnreadableDocumentException("key size")
        val blockSize = XmlParts.attr(el, "blockSize")?.toIntOrNull()?.takeIf { it == 16 } ?: throw UnreadableDocumentException("block size")
        val hashSize = XmlParts.attr(el, "hashSize")?.toIntOrNull()?.takeIf { it in 1..64 } ?: throw UnreadableDocumentException("hash size")
        val salt = base64(el, "saltValue")
        return Encryptor(hash, hashSize, keyBits, blockSize, salt)
    }

    /**
     * A missing attribute, through the !!, and malformed Base64 both end in the same
     * UnreadableDocumentException naming the attribute.
     */
    private fun base64(el: Element, name: String): ByteArray =
        runCatching { Base64.getDecoder().decode(XmlParts.attr(el, name)!!.trim()) }
            .getOrElse { throw UnreadableDocumentException("no $name") }

    /**
     * Padding is not removed, so callers trim the result themselves; lengths that are not whole
     * 16-byte blocks are refused before the cipher sees them.
     */
    private fun aesCbc(key: ByteArray, iv: ByteArray, data: ByteArray, offset: Int = 0, length: Int = data.size): ByteArray {
        if (length % 16 != 0) throw UnreadableDocumentException("encrypted data of $length bytes")
        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data, offset, length)
    }

    private fun agile(info: ByteArray, encrypted: ByteArray, password: String?): ByteArray {
        val root = try {
            // The XML descriptor follows the eight-byte version and flags header.
            XmlParts.dom(info.copyOfRange(8, info.size))
        } catch (e: Exception) {
            throw UnreadableDocumentException("the protection descriptor does not parse", e)
        }
        val keyData = encryptor(XmlParts.child(root, "keyData") ?: throw UnreadableDocumentException("no keyData"))
        // Takes the first keyEncryptor that has an encryptedKey child; the others are skipped, and
        // finding none means the file cannot be opened with a password.
        val key = XmlParts.child(root, "keyEncryptors")?.let { XmlParts.children(it) }.orEmpty()
            .filter { XmlParts.run { it.local } == "keyEncryptor" }
            .firstNotNullOfOrNull { XmlParts.child(it, "encryptedKey") }
            ?: throw UnreadableDocumentException("no password key encryptor")
        with(encryptor(key)) {
            // Checked before the password, so a malformed descriptor reports as unreadable even
            // when no password was given.
            val spins = XmlParts.attr(key, "spinCount")?.toIntOrNull()?.takeIf { it in 0..MAX_SPINS }
                ?: throw UnreadableDocumentException("spin count")
            val pw = password ?: throw PasswordRequiredException(false)
            // Inside with, hash, salt, blockSize and hashSize belong to the password encryptor;
            // keyData's values are always named explicitly.
            val spun = DocumentProtection.spunHash(hash, salt, pw, spins)
            val iv = DocumentProtection.fit(salt, blockSize, 0x36)
            // A wrong password fails this check before the key is ever decrypted.
            val verifierInput = aesCbc(agileDerived(spun, BLOCK_VERIFIER_INPUT), iv, base64(key, "encryptedVerifierHashInput")).copyOf(salt.size)
            // The three password-side values share the spun hash and the salt-derived IV, each
            // decrypted under its own block key.
            val verifierHash = aesCbc(agileDerived(spun, BLOCK_VERIFIER_VALUE), iv, base64(key, "encryptedVerifierHashValue"))
            // The decrypted input, cut to the salt length, is hashed and compared with the first
            // hashSize bytes of the decrypted verifier value.
            if (verifierHash.size < hashSize || !DocumentProtection.same(DocumentProtection.digest(hash, *arrayOf(verifierInput)), verifierHash.copyOf(hashSize))) {
                throw PasswordRequiredException(wrongPassword = true)
            }
            // The intermediate key is cut to keyData's key length, so 256 bits gives 32 bytes out
            // of the whole blocks CBC returns.
            val secret = aesCbc(agileDerived(spun, BLOCK_KEY_VALUE), iv, base64(key, "encryptedKeyValue")).copyOf(keyData.keyBits / 8)
            // dataIntegrity is verified against the ENCRYPTED package, before
            // anything is decrypted.
            val integrity = XmlParts.child(root, "dataIntegrity")
            if (integrity != null) {
                // HMAC key and value are decrypted with the intermediate key, each under an IV
                // built from keyData's salt and its own block key, then cut to keyData's hash
                // size.
                val hmacKey = aesCbc(secret, agileIv(keyData, BLOCK_HMAC_KEY), base64(integrity, "encryptedHmacKey")).copyOf(keyData.hashSize)
                val expected = aesCbc(secret, agileIv(keyData, BLOCK_HMAC_VALUE), base64(integrity, "encryptedHmacValue")).copyOf(keyData.hashSize)
                // The dash is dropped for the JCA name, so a digest name such as SHA-512 becomes
                // HmacSHA512.
                val mac = Mac.getInstance("Hmac" + keyData.hash.replace("-", ""))
                mac.init(SecretKeySpec(hmacKey, mac.algorithm))
                // The MAC covers the whole EncryptedPackage stream, size prefix included.
                if (!DocumentProtection.same(mac.doFinal(encrypted), expected)) {
                    throw UnreadableDocumentException("the protected package fails its integrity check")
                }
            }
            // The 64-bit prefix must fit in the bytes after it, which also keeps toInt from
            // overflowing.
            val size = ByteBuffer.wrap(encrypted).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
            if (size < 0 || size > encrypted.size - 8) throw UnreadableDocumentException("the protected package is cut short")
            val out = ByteArray(size.toInt())
            var at = 8
            var segment = 0
            var written = 0
            // Ciphertext is read in 4096-byte segments, and the last may be shorter but must be
            // whole blocks; size 5000 with 5008 bytes after the prefix decrypts 4096 bytes, then
            // 912, copying 904 of them.
            while (written < out.size) {
                val length = minOf(SEGMENT, encrypted.size - at)
                if (length <= 0 || length % 16 != 0) throw UnreadableDocumentException("the protected package is cut short")
                // Each IV comes from keyData's hash over its salt followed by the segment index
                // through le32, so no segment depends on the one before it.
                val ivSeed = DocumentProtection.digest(keyData.hash, *arrayOf(keyData.salt, DocumentProtection.le32(segment)))
                val plain = aesCbc(secret, DocumentProtection.fit(ivSeed, keyData.blockSize, 0x36), encrypted, at, length)
                val n = minOf(plain.size, out.size - written)
                System.arraycopy(plain, 0, out, written, n)
                written += n
                at += length
                segment++
            }
            return out
        }
    }

    // Agile block keys, in their published byte form.
    private val BLOCK_VERIFIER_INPUT = bytes(0xfe, 0xa7, 0xd2, 0x76, 0x3b, 0x4b, 0x9e, 0x79)
    private val BLOCK_VERIFIER_VALUE = bytes(0xd7, 0xaa, 0x0f, 0x6d, 0x30, 0x61, 0x34, 0x4e)
    private val BLOCK_KEY_VALUE = bytes(0x14, 0x6e, 0x0b, 0xe7, 0xab, 0xac, 0xd0, 0xd6)
    private val BLOCK_HMAC_KEY = bytes(0x5f, 0xb2, 0xad, 0x01, 0x0c, 0xb9, 0xe1, 0xf6)
    private val BLOCK_HMAC_VALUE = bytes(0xa0, 0x67, 0x7f, 0x02, 0xb2, 0x2c, 0x84, 0x33)

    /**
     * Keeps only the low byte of each Int, so values above 0x7f become negative bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * Hashes the spun password hash followed by the block key, then fits the digest to keyBits / 8
     * bytes with fill 0x36.
     */
    fun agileKey(hash: String, spun: ByteArray, block: ByteArray, keyBits: Int): ByteArray =
        DocumentProtection.fit(DocumentProtection.digest(hash, *arrayOf(spun, block)), keyBits / 8, 0x36)

    private fun Encryptor.agileDerived(spun: ByteArray, block: ByteArray) = agileKey(hash, spun, block, keyBits)

    /**
     * Data-side IVs come from keyData's salt and a block key, not from the password hash.
     */
    private fun agileIv(keyData: Encryptor, block: ByteArray): ByteArray =
        (DocumentProtection.digest(keyData.hash, *arrayOf(keyData.salt, block))).let { DocumentProtection.fit(it, keyData.blockSize, 0x36) }

    // -- Standard -------------------------------------------------------------

    private const val ALG_AES_128 = 0x660E
    private const val ALG_AES_192 = 0x660F
    private const val ALG_AES_256 = 0x6610
    private const val ALG_SHA1 = 0x8004
    /**
     * Standard spins a fixed number of times; its header carries no count.
     */
    private const val STANDARD_SPINS = 50_000

    /** The Standard key for [password]. */
    fun standardKey(salt: ByteArray, password: String, keyBits: Int): ByteArray {
        // Always SHA-1, whatever hash the header names.
        val key = DocumentProtection.digest(
            "SHA-1",
            *arrayOf(
                DocumentProtection.spunHash("SHA-1", salt, password, STANDARD_SPINS),
                DocumentProtection.le32(0),
            ),
        )
        // Each pad is SHA-1 of 64 bytes, the key followed by zeros, all XORed with the value,
        // giving 20 bytes apiece; the 40 joined bytes are cut to 16, 24 or 32 for 128, 192 or 256
        // bits.
        return (standardKeyPad(key, 0x36) + standardKeyPad(key, 0x5c)).copyOf(keyBits / 8)
    }

    private fun standard(header: ByteBuffer, info: ByteArray, encrypted: ByteArray, password: String?): ByteArray {
        val headerSize = header.getInt(8)
        // The size at offset 8 counts header bytes after it; the file must also hold the salt
        // size, salt, verifier, hash size and 32-byte verifier hash, summed in Long so a huge size
        // cannot wrap.
        if (headerSize < 32 || 12L + headerSize + 4 + 16 + 16 + 4 + 32 > info.size) {
            throw UnreadableDocumentException("the protection header is cut short")
        }
        // Header fields sit at their offset within the header plus the eight bytes ahead of it.
        val algId = header.getInt(12 + 8)
        val algHash = header.getInt(16 + 8)
        val keyBits = header.getInt(20 + 8)
        // An algHash of 0 is accepted alongside SHA-1.
        if (algId !in setOf(ALG_AES_128, ALG_AES_192, ALG_AES_256) || algHash !in setOf(ALG_SHA1, 0) || keyBits !in setOf(128, 192, 256)) {
            throw UnreadableDocumentException("standard protection with cipher 0x${algId.toString(16)}")
        }
        // The verifier block follows the header; a 36-byte header puts the salt size at 48 and the
        // salt at bytes 52 to 67.
        val at = 12 + headerSize
        val saltSize = ByteBuffer.wrap(info, at, 4).order(ByteOrder.LITTLE_ENDIAN).int
        if (saltSize != 16) throw UnreadableDocumentException("salt size")
        val salt = info.copyOfRange(at + 4, at + 20)
        val encryptedVerifier = info.copyOfRange(at + 20, at + 36)
        val verifierHashSize = ByteBuffer.wrap(info, at + 36, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // Thirty-two bytes are decrypted, whole AES blocks that hold the 20-byte SHA-1 verifier
        // hash.
        val encryptedVerifierHash = info.copyOfRange(at + 40, at + 72)
        if (verifierHashSize != 20) throw UnreadableDocumentException("verifier hash size")
        val pw = password ?: throw PasswordRequiredException(false)
        val key = standardKey(salt, pw, keyBits)
        val ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding")
        ecb.init(javax.crypto.Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        // One ECB cipher serves every call, since doFinal returns it to its initialised state.
        val verifier = ecb.doFinal(encryptedVerifier)
        val verifierHash = ecb.doFinal(encryptedVerifierHash)
        if (!DocumentProtection.same(DocumentProtection.digest("SHA-1", *arrayOf(verifier)), verifierHash.copyOf(20))) {
            throw PasswordRequiredException(wrongPassword = true)
        }
        val size = ByteBuffer.wrap(encrypted).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
        // Whole AES blocks after the 8-byte size prefix.
        val length = (encrypted.size - 8) and 0xf.inv()
        if (size < 0 || size > length) throw UnreadableDocumentException("the protected package is cut short")
        return ecb.doFinal(encrypted, 8, length).copyOf(size.toInt())
    }

    private fun standardKeyPad(key: ByteArray, value: Int): ByteArray =
        DocumentProtection.digest("SHA-1", *arrayOf(ByteArray(64) { i -> (if (i < key.size) key[i] else 0).toInt().xor(value).toByte() }))
}
