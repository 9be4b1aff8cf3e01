/*
 * Encrypts strings for storage and decrypts them back, tagging each result with a prefix that
 * names the scheme used. On Windows, encrypt goes through DPAPI by calling crypt32 natively with a
 * fixed entropy value. On other systems it uses AES-GCM with a 32-byte key that is read from, or
 * created in, a file in the data directory. decrypt chooses the scheme from the prefix and returns
 * null for an unknown prefix or any failure.
 */
package com.bradania.mendeley.mendeley

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.OwnerOnly

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecureStore {

    private const val DPAPI = "dpapi:"
    private const val AES = "aesgcm:"

    /**
     * The result is the prefix followed by Base64 of the ciphertext, so decrypt can later tell
     * which scheme produced it.
     */
    fun encrypt(plain: String): String = when (DesktopPlatform.os) {
        DesktopPlatform.Os.WINDOWS ->
            DPAPI + Base64.getEncoder().encodeToString(Dpapi.protect(plain.toByteArray(Charsets.UTF_8)))
        else ->
            AES + Base64.getEncoder().encodeToString(Aes.seal(plain.toByteArray(Charsets.UTF_8)))
    }

    /**
     * runCatching turns bad Base64, a failed GCM tag check or a failed DPAPI call into null rather
     * than an exception.
     */
    fun decrypt(stored: String): String? = runCatching {
        when {
            // A "dpapi:" value read on another OS fails this test, does not match the AES prefix
            // either, and so returns null.
            stored.startsWith(DPAPI) && DesktopPlatform.os == DesktopPlatform.Os.WINDOWS ->
                String(
                    Dpapi.unprotect(Base64.getDecoder().decode(stored.removePrefix(DPAPI))),
                    Charsets.UTF_8,
                )
            stored.startsWith(AES) ->
                String(Aes.open(Base64.getDecoder().decode(stored.removePrefix(AES))), Charsets.UTF_8)
            else -> null
        }
    }.getOrNull()

    private object Dpapi {
        private val arena = Arena.global()
        private val linker = Linker.nativeLinker()

        // Both libraries load lazily, so they are only touched once DPAPI is first used.
        private val crypt32 by lazy { SymbolLookup.libraryLookup("crypt32", arena) }
        private val kernel32 by lazy { SymbolLookup.libraryLookup("kernel32", arena) }

        // Native DATA_BLOB: 32-bit length, padding, then the data pointer at offset 8.
        private val blob = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("cbData"),
            MemoryLayout.paddingLayout(4),
            ValueLayout.ADDRESS.withName("pbData"),
        )

        // The seven arguments follow the order passed in run: input blob, three addresses, extra
        // blob, flags, output blob. The int result is zero on failure.
        private val cryptDescriptor = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS,
        )

        private val protectHandle by lazy {
            linker.downcallHandle(
                crypt32.find("CryptProtectData").orElseThrow(),
                cryptDescriptor,
            )
        }

        private val unprotectHandle by lazy {
            linker.downcallHandle(
                crypt32.find("CryptUnprotectData").orElseThrow(),
                cryptDescriptor,
            )
        }

        private val localFree by lazy {
            linker.downcallHandle(
                kernel32.find("LocalFree").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
            )
        }

        fun protect(data: ByteArray): ByteArray = run(protectHandle, data)

        fun unprotect(data: ByteArray): ByteArray = run(unprotectHandle, data)

        private fun run(handle: MethodHandle, data: ByteArray): ByteArray =
            Arena.ofConfined().use { a ->
                val input = blobOf(a, data)
                // Protect and unprotect use the same entropy bytes, and unprotect needs them to
                // match.
                val extra = blobOf(a, entropy)
                val output = a.allocate(blob)

                val ok = handle.invokeWithArguments(
                    input,
                    MemorySegment.NULL,
                    extra,
                    MemorySegment.NULL,
                    MemorySegment.NULL,
                    CRYPTPROTECT_UI_FORBIDDEN,
                    output,
                ) as Int
                // The failure thrown here reaches decrypt's runCatching and becomes null there.
                check(ok != 0) { "DPAPI call failed" }

                // The output buffer is allocated by Windows and must be released with LocalFree.
                val length = output.get(ValueLayout.JAVA_INT, 0).toLong()
                // Offset 8 matches the padded blob layout, with the length at 0 and the pointer
                // after four bytes of padding.
                val pointer = output.get(ValueLayout.ADDRESS, 8)
                val result = pointer
                    .reinterpret(length)
                    .toArray(ValueLayout.JAVA_BYTE)
                // The bytes are copied into result before the native buffer is freed.
                localFree.invokeWithArguments(pointer)
                result
            }

        private fun blobOf(a: Arena, bytes: ByteArray): MemorySegment {
            val segment = a.allocate(blob)
            // An empty input still gets a valid one-byte buffer to point at.
            val payload = if (bytes.isEmpty()) a.allocate(1) else a.allocateFrom(ValueLayout.JAVA_BYTE, *bytes)
            // For empty input the length is 0, so the one-byte buffer is never read.
            segment.set(ValueLayout.JAVA_INT, 0, bytes.size)
            segment.set(ValueLayout.ADDRESS, 8, payload)
            return segment
        }
    }

    private object Aes {
        private const val KEY_BYTES = 32

        private val keyFile = File(DesktopPlatform.dataDir, KEY_FILE)

        private val key: SecretKeySpec by lazy {
            // Thirty-two raw bytes give AES-256.
            val raw = OwnerOnly.readOrCreateSecret(keyFile.toPath(), KEY_BYTES)
            SecretKeySpec(raw, "AES")
        }

        // Output is the 12-byte IV followed by the ciphertext and tag.
        fun seal(plain: ByteArray): ByteArray {
            // Each call gets a new random 12-byte IV. For example, a 5-byte plaintext seals to 12
            // + 5 + 16 = 33 bytes, counting the 128-bit tag.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            }
            return iv + cipher.doFinal(plain)
        }

        fun open(blob: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The IV is read back from the first 12 bytes of the stored blob.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
            }
            // doFinal decrypts everything after the IV and checks the tag, throwing if the data or
            // key does not match.
            return cipher.doFinal(blob, 12, blob.size - 12)
        }
    }

    /**
     * Changing these bytes makes values already protected with them impossible to unprotect.
     */
    private val entropy = "Bradania.SecureStore.v1".toByteArray(Charsets.UTF_8)
    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1
    /**
     * Public so other code can find the key file, which lives under DesktopPlatform.dataDir.
     */
    const val KEY_FILE = "secure-store.key"
}
