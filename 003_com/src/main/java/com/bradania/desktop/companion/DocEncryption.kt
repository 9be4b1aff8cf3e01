package com.bradania.desktop.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Office RC4 CryptoAPI encryption of a Word 97-2003 document stream: an RC4
 * stream keyed per 512-byte block, with the first bytes of the stream left
 * clear.
 */
internal class DocEncryption private constructor(
    private val hash: ByteArray,
    private val keyBytes: Int,
) {
    /**
     * Decrypt the document stream's body; the first [clear] bytes pass through
     * unchanged.
     */
    fun decrypt(stream: ByteArray, clear: Int): ByteArray {
        // Every block, the clear ones included, is run through its own block-numbered key so that
        // the block count stays aligned with the stream; the clear bytes are put back afterwards.
        val output = ByteArray(stream.size)
        var offset = 0
        var block = 0
        while (offset < stream.size) {
            val size = minOf(BLOCK, stream.size - offset)
            // A fresh cipher per block restarts the RC4 keystream; a 1,100-byte stream decrypts as
            // blocks 0, 1 and 2 of 512, 512 and 76 bytes.
            rc4(block).update(stream, offset, size, output, offset)
            offset += size
            block++
        }
        // When clear is larger than the stream, only the stream's own bytes are copied back.
        System.arraycopy(stream, 0, output, 0, minOf(clear, stream.size))
        return output
    }

    /** Everything a decrypt of a full document stream needs from its encryption header. */
    companion object {
        /** The bytes of a document stream that are never encrypted. */
        const val CLEAR_FIB_BYTES = 68

        /** An RC4 key is re-derived every this many bytes of document stream — and RC4 must be re-keyed for every block. */
        private const val BLOCK = 512

        /** H0: SHA-1 of the salt and the UTF-16LE password. */
        fun passwordHash(salt: ByteArray, password: String): ByteArray =
            DocumentProtection.digest("SHA-1", salt, password.toByteArray(Charsets.UTF_16LE))

        /** Hfinal: hash the password hash with the block number, take keyBytes bytes, and pad 40-bit keys to the 16 bytes CryptoAPI RC4 takes. */
        fun blockKey(passwordHash: ByteArray, block: Int, keyBytes: Int): ByteArray {
            // SHA-1 gives 20 bytes, so keyBytes above 20 would pad the key with zeros; the keySize
            // check in open limits it to 5..16.
            val key = DocumentProtection.digest("SHA-1", passwordHash, DocumentProtection.le32(block)).copyOf(keyBytes)
            // 40-bit keys are handed to CryptoAPI as a 16-byte key whose tail is
            // zero.
            return if (keyBytes == 5) key.copyOf(16) else key
        }

        /**
         * Open the encryption described by a document's encryption header. Throws
         * [UnreadableDocumentException] unless everything is the one shape this
         * code reads, or [PasswordRequiredException] when no usable password
         * comes.
         */
        fun open(
            table: ByteArray,
            headerSize: Int,
            obfuscated: Boolean,
            password: String?,
        ): DocEncryption {
            if (obfuscated) throw UnreadableDocumentException("XOR obfuscation (Word 95/97)")
            // Twelve bytes cover versionInfo, the flags and the header size field read next.
            if (headerSize < 12 || headerSize > table.size) {
                throw UnreadableDocumentException("the encryption header is cut short")
            }
            val header = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN)
            val versionMajor = header.getShort(0).toInt()
            val versionMinor = header.getShort(2).toInt()
            if (versionMajor == 1 && versionMinor == 1) throw UnreadableDocumentException("40-bit RC4 (Office 97)")
            if (versionMinor != 2 || versionMajor !in 2..4) {
                throw UnreadableDocumentException("encryption version $versionMajor.$versionMinor")
            }
            val sizeOffset = 4 + 4 // versionInfo, then the flags
            val size = header.getInt(sizeOffset)
            // Kept as a Long so that a huge or negative size cannot overflow the bounds check
            // below.
            val verifierAt = sizeOffset + 4L + size
            // The 60 bytes after the header are the salt size, salt, encrypted verifier, verifier
            // hash size and encrypted verifier hash.
            if (size < 32 || verifierAt + 4 + 16 + 16 + 4 + 20 > table.size) {
                throw UnreadableDocumentException("the encryption header is cut short")
            }
            val flags = header.getInt(sizeOffset + 4)
            val algorithmId = header.getInt(sizeOffset + 4 + 8)
            // An absent keySize (0) means 40 bits: the Office 97/RC4 combinations
            // that meant something else were already turned away above.
            val keySize = header.getInt(sizeOffset + 4 + 16).let { if (it == 0) 40 else it }
            // Flag 0x04 must be set and 0x20 clear, the algorithm must be RC4 (0x6801), and the
            // key must be a whole number of bytes from 5 to 16.
            if (flags and 0x04 == 0 || flags and 0x20 != 0 ||
                algorithmId != 0x00006801 ||
                keySize !in 40..128 || keySize % 8 != 0
            ) {
                throw UnreadableDocumentException("encryption with cipher 0x${algorithmId.toString(16)}")
            }
            val verifier = verifierAt.toInt()
            // The salt must be 16 bytes and the verifier hash 20 bytes, matching the fixed offsets
            // read below.
            if (header.getInt(verifier) != 16 || header.getInt(verifier + 36) != 20) {
                throw UnreadableDocumentException("verifier sizes")
            }
            val key = password
                ?: throw PasswordRequiredException(false)
            val salt = table.copyOfRange(verifier + 4, verifier + 20)
            val encrypted = DocEncryption(passwordHash(salt, key), keySize / 8)
            // The verifier and its hash are decrypted in one continuing stream
            // under the block-0 key, then the SHA-1s compared. A wrong password
            // decodes to noise, and says so right here.
            val stream = encrypted.rc4(0)
            // The hash continues the same keystream after the 16 verifier bytes, so these two
            // updates must stay in this order on one cipher.
            val verifierPlain = stream.update(table, verifier + 20, 16)
            val hashPlain = stream.update(table, verifier + 40, 20)
            if (!DocumentProtection.same(DocumentProtection.digest("SHA-1", verifierPlain), hashPlain)) {
                throw PasswordRequiredException(true)
            }
            return encrypted
        }
    }

    /**
     * Built fresh on every call; callers depend on each cipher starting at the beginning of its
     * keystream.
     */
    private fun rc4(block: Int): Cipher = Cipher.getInstance("RC4").apply {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(blockKey(hash, block, keyBytes), "RC4"))
    }
}
