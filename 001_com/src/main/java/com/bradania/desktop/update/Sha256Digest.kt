/*
 * Hashes a file with SHA-256 in 64 KiB chunks, so the whole file is never held in memory, and
 * returns lowercase hex.
 */
package com.bradania.desktop.update

import com.bradania.mendeley.update.Sha256Sums
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Streaming SHA-256 of a downloaded file, hex-encoded, for matching against `SHA256SUMS`. */
internal fun Sha256Sums.digestOf(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // read returns -1 only at end of file, which ends the loop.
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    // Each byte becomes two lowercase hex digits (0x0A gives "0a"), so the result is always 64
    // characters.
    return md.digest().joinToString("") { "%02x".format(it) }
}
