package com.bradania.mendeley.family.check

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Content digest of a PDF file.
 */
object CheckPdfDigest {
    /**
     * Lowercase-hex SHA-1 of the file's bytes, or `null` when it can't be read. Memoized by
     * absolute path + length + mtime, so re-checking the same unchanged file doesn't re-hash it.
     */
    fun sha1(file: File): String? {
        if (!file.isFile) return null
        val stamp = "${file.length()}-${file.lastModified()}"
        // A cache hit needs both the same length and the same mtime. A same-size rewrite within
        // the mtime resolution would return the old hash.
        known[file.absolutePath]?.let { (s, sum) -> if (s == stamp) return sum }
        val digest = runCatching {
            val md = MessageDigest.getInstance("SHA-1")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte is formatted as two lowercase hex digits, so a SHA-1 always yields 40
            // characters.
            md.digest().joinToString("") { "%02x".format(it) }
        }.getOrNull() ?: return null
        known[file.absolutePath] = stamp to digest
        return digest
    }

    /** path -> (stamp, hex). In-memory only. */
    private val known = ConcurrentHashMap<String, Pair<String, String>>()
}
