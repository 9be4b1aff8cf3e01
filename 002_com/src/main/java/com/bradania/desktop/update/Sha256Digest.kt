package com.bradania.desktop.update

import com.bradania.zotero.update.Sha256Sums
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Lowercase hex SHA-256 of [file], read in chunks rather than loaded whole.
 */
fun Sha256Sums.digestOf(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            // read returns -1 only at end of stream; a zero or short read is valid and hashed
            // as-is.
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    // Each byte becomes exactly two lowercase hex digits, so a SHA-256 digest always yields a
    // 64-character string.
    return md.digest().joinToString("") { "%02x".format(it) }
}
