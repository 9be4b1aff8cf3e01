package com.bradania.zotero.zotero

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.OwnerOnly
import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts secrets for storage and decrypts them again.
 *
 * On Windows the data is protected with DPAPI (`crypt32`), which binds it to the Windows user.
 * Everywhere else it is sealed with AES-GCM under a key kept in an owner-only file in the data
 * directory (see [OwnerOnly]).
 */
object SecureStore {
    /** Prefix marking a blob as DPAPI-encrypted (vs. the AES-GCM fallback). */
    private const val DPAPI = "dpapi:"

    /** Prefix marking a blob as AES-GCM-encrypted (with a disk-persisted app key). */
    private const val AES = "aesgcm:"

    /** Name of the AES key file in the data directory. Only the AES-GCM path uses it. */
    const val KEY_FILE = "secure-store.key"

    /** Bound into DPAPI so blobs are tied to this app as well as this Windows user. */
    private val entropy = "BradaniaZotero.SecureStore.v1".toByteArray()

    fun encrypt(plain: String): String =
        when (DesktopPlatform.os) {
            // Base64 keeps the stored value a plain string; the prefix lets decrypt pick the
            // matching path.
            DesktopPlatform.Os.WINDOWS -> DPAPI + Base64.getEncoder().encodeToString(Dpapi.protect(plain.toByteArray()))
            // Other systems protect the key with the owner-only data-dir file.
            else -> AES + Base64.getEncoder().encodeToString(Aes.seal(plain.toByteArray()))
        }

    /** The plaintext, or null if it can't be decrypted (wrong/foreign machine, corrupt). */
    fun decrypt(stored: String): String? =
        runCatching {
            when {
                // A DPAPI blob met off Windows falls to null rather than trying crypt32, which
                // exists only there.
                stored.startsWith(DPAPI) && DesktopPlatform.os == DesktopPlatform.Os.WINDOWS ->
                    String(Dpapi.unprotect(Base64.getDecoder().decode(stored.removePrefix(DPAPI))))
                // AES blobs are opened on any system, including Windows, as long as the same key
                // file is present.
                stored.startsWith(AES) ->
                    String(Aes.open(Base64.getDecoder().decode(stored.removePrefix(AES))))
                else -> null
            }
        }.getOrNull()

    /** AES-256-GCM, keyed by `SecretKeySpec`, with the key on an owner-only data-dir file. */
    private object Aes {
        private const val NONCE_BYTES = 12
        private const val TAG_BITS = 128

        // Lazy, so the key file is only touched when AES is actually used.
        private val keyFile = File(DesktopPlatform.dataDir, KEY_FILE)
        // A wrong or replaced key file makes every existing AES blob fail tag verification, so
        // decrypt returns null.
        private val key: SecretKeySpec by lazy {
            // Read from the key file, or created there with 32 bytes if absent.
            SecretKeySpec(OwnerOnly.readOrCreateSecret(keyFile.toPath(), 32), "AES")
        }

        fun seal(plain: ByteArray): ByteArray {
            // A fresh random nonce per seal is required; reusing one under the same GCM key breaks
            // confidentiality and authenticity.
            val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
            // Output is nonce followed by ciphertext and 16-byte tag, so a 5-byte secret seals to
            // 12 + 5 + 16 = 33 bytes.
            return nonce + cipher.doFinal(plain)
        }

        fun open(blob: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes of the blob are the nonce written by seal; a blob shorter than
            // that throws, which decrypt turns into null.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, NONCE_BYTES))
            return cipher.doFinal(blob, NONCE_BYTES, blob.size - NONCE_BYTES)
        }
    }

    /** Windows DPAPI via `crypt32.CryptProtectData` / `CryptUnprotectData` (FFM). */
    private object Dpapi {
        // Library lookups live for the whole process.
        private val arena = Arena.global()

        private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1
        private val linker = Linker.nativeLinker()

        // `DATA_BLOB` is the C struct `{DWORD cbData; BYTE* pbData}`: a 4-byte int, 4 bytes of
        // alignment padding, then a pointer. Modeling the padding explicitly keeps the read/write
        // offsets byte-exact.
        private val blob: StructLayout =
            MemoryLayout.structLayout(
                JAVA_INT.withName("cbData"),
                MemoryLayout.paddingLayout(4),
                ADDRESS.withName("pbData"),
            )

        // CryptProtectData / CryptUnprotectData share one C signature:
        //   BOOL X(DATA_BLOB* pDataIn, LPCWSTR szDataDescr, DATA_BLOB* pOptionalEntropy,
        //          void* pvReserved, CRYPTPROTECT_PROMPTSTRUCT* pPromptStruct, DWORD dwFlags,
        //          DATA_BLOB* pDataOut)
        private val cryptDescriptor =
            FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS,
                ADDRESS,
                ADDRESS,
                ADDRESS,
                ADDRESS,
                JAVA_INT,
                ADDRESS,
            )

        // The native libraries are resolved lazily: they only exist on Windows.
        private val crypt32: SymbolLookup by lazy { SymbolLookup.libraryLookup("crypt32", arena) }

        private val protectHandle: MethodHandle by lazy {
            linker.downcallHandle(
                crypt32.find("CryptProtectData").orElseThrow(),
                cryptDescriptor,
            )
        }

        private val unprotectHandle: MethodHandle by lazy {
            linker.downcallHandle(
                crypt32.find("CryptUnprotectData").orElseThrow(),
                cryptDescriptor,
            )
        }

        // CryptProtectData/CryptUnprotectData allocate the returned DATA_BLOB with LocalAlloc and
        // ask the caller to free it; `kernel32`'s `LocalFree(HLOCAL) -> HLOCAL` hands it back.
        private val localFree: MethodHandle by lazy {
            val kernel32 = SymbolLookup.libraryLookup("kernel32", arena)
            linker.downcallHandle(
                kernel32.find("LocalFree").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS),
            )
        }

        fun protect(data: ByteArray) = run(protectHandle, data)

        fun unprotect(data: ByteArray) = run(unprotectHandle, data)

        private fun run(
            handle: MethodHandle,
            data: ByteArray,
        ): ByteArray {
            // Every input segment is bound to a confined arena, freed when the call returns.
            Arena.ofConfined().use { a ->
                val inBlob = a.blobOf(data)
                val entropyBlob = a.blobOf(entropy)
                // Zero-filled by the arena; DPAPI fills it in with its own LocalAlloc buffer.
                val outBlob = a.allocate(blob)
                val ok =
                    handle.invokeWithArguments(
                        inBlob,
                        MemorySegment.NULL,
                        entropyBlob,
                        MemorySegment.NULL,
                        MemorySegment.NULL,
                        CRYPTPROTECT_UI_FORBIDDEN,
                        outBlob,
                    ) as Int
                // On failure the output blob was never filled, so returning here skips LocalFree
                // on a pointer that was not allocated.
                check(ok != 0) { "DPAPI call failed" }
                // cbData is the first field; pbData sits 8 bytes in (after the 4-byte int + 4 pad).
                val len = outBlob.get(JAVA_INT, 0L)
                val ptr = outBlob.get(ADDRESS, 8L)
                // The bytes are copied into the Java heap before the native buffer is freed on the
                // next line.
                val result = ptr.reinterpret(len.toLong()).toArray(JAVA_BYTE)
                // Freed only after the copy; reading ptr afterwards would touch released memory.
                localFree.invokeWithArguments(ptr)
                return result
            }
        }

        /** Allocates a `DATA_BLOB` in this arena for [bytes] (pbData points into the same arena). */
        private fun Arena.blobOf(bytes: ByteArray): MemorySegment {
            val b = allocate(blob)
            // An empty input still gets a one-byte buffer so pbData is never NULL, while cbData
            // stays 0.
            val buf = if (bytes.isEmpty()) allocate(1) else allocateFrom(JAVA_BYTE, *bytes)
            b.set(JAVA_INT, 0L, bytes.size)
            // Offset 8 matches the padding in the blob layout; writing at 4 would corrupt the
            // pointer.
            b.set(ADDRESS, 8L, buf)
            return b
        }
    }
}
