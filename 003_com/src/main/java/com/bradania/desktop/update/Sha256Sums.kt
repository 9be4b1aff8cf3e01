package com.bradania.desktop.update

import java.io.File
import java.security.MessageDigest

/**
 * Parses a `SHA256SUMS.txt` manifest: one entry per line, a 64-hex-digit digest,
 * spaces or tabs, an optional `*`, then the file name. Blank lines, lines starting
 * with `#`, and lines of any other shape are skipped rather than treated as errors.
 */
object Sha256Sums {

    /**
     * Group 1 is the digest; group 2 starts at the first non-blank after the optional `*`, so a
     * file name may contain spaces.
     */
    private val line = Regex("""^([0-9a-fA-F]{64})[ \t]+\*?(\S.*)$""")

    /** Returns filename → lowercase hex digest, for every usable line. */
    fun parse(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (raw in text.lineSequence()) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            val match = line.find(trimmed) ?: continue
            // A repeated file name keeps the last digest seen; lowercasing lets callers compare
            // against digestOf output directly.
            out[match.groupValues[2].trim()] = match.groupValues[1].lowercase()
        }
        return out
    }

    /** The expected digest for [fileName], or null when the manifest does not name it. */
    fun expected(text: String, fileName: String): String? = parse(text)[fileName]

    /** Streams [file] through SHA-256 and returns the lowercase hex digest. */
    fun digestOf(file: File): String {
        // SHA-256 is a required algorithm on every Java platform, so getInstance does not throw
        // here.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            input.forEachChunk { buffer, read -> digest.update(buffer, 0, read) }
        }
        // Each byte is formatted as two lowercase hex digits, so the result is always 64
        // characters, matching the manifest form.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
