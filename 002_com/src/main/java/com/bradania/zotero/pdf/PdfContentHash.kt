/*
 * Computes lower-case hex SHA-1 digests by streaming input in 64 KiB chunks; the file overload
 * runs on the IO dispatcher and remembers each digest by absolute path.
 */
package com.bradania.zotero.pdf

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfContentHash {
  // Digests already computed, keyed by file path.
  private val memo = HashMap<String, String>()
  private const val BUFFER = 65536

  suspend fun sha1(file: File): String = withContext(Dispatchers.IO) {
    // Lookup and store lock separately, so concurrent first calls on one path may both hash it.
    synchronized(memo) { memo[file.absolutePath] }
      ?: file.inputStream().use { sha1(it) }.also { synchronized(memo) { memo[file.absolutePath] = it } }
  }

  /** Lower-case hex SHA-1 of the whole stream. */
  fun sha1(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-1")
    val buffer = ByteArray(BUFFER)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      digest.update(buffer, 0, read)
    }
    // "%02x" renders each signed byte as two digits, e.g. -1 becomes "ff".
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
