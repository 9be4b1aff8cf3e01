package com.bradania.mendeley.pdf

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SHA-1 content hashing for PDFs, returned as lowercase hex.
 */
object PdfContentHash {

    private const val BUFFER = 64 * 1024

    /**
     * Hashes already computed, keyed by `(path, size, mtime)` so an unchanged file
     * is not read again.
     */
    private val memo = HashMap<String, String>()

    /**
     * Streams [file] through SHA-1, returning lowercase hex. Empty string if [file]
     * is not a regular file or can't be read, rather than throwing.
     */
    suspend fun sha1(file: File): String = withContext(Dispatchers.IO) {
        if (!file.isFile) return@withContext ""
        val key = "${file.path}|${file.length()}|${file.lastModified()}"
        // Size and mtime are in the key, so a rewritten file misses the old entry; the lock guards
        // the shared map across concurrent IO calls.
        synchronized(memo) { memo[key] }?.let { return@withContext it }
        val hex = runCatching {
            file.inputStream().buffered(BUFFER).use { sha1(it) }
        }.getOrDefault("")
        // Failed reads are not memoized, so a file that could not be read is tried again next
        // call.
        if (hex.isNotEmpty()) synchronized(memo) { memo[key] = hex }
        hex
    }

    fun sha1(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(BUFFER)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Each byte becomes two hex digits, so the result is always 40 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
