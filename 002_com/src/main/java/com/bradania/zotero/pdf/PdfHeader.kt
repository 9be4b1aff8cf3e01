package com.bradania.zotero.pdf

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object PdfHeader {
  const val SEARCH_LIMIT = 1024
  const val HEAD_BYTES = 1028

  // "%PDF-"
  private val MAGIC = byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2D)

  /** Offset of the "%PDF-" marker within the first [SEARCH_LIMIT] bytes of [head], or null. */
  fun offset(head: ByteArray, length: Int = head.size): Int? {
    // Caps the scan at the bytes actually supplied and at HEAD_BYTES.
    val size = minOf(length, minOf(head.size, HEAD_BYTES))
    // The last start must leave room for all five marker bytes: 1028 bytes give min(1023, 1023).
    // Under five bytes this is negative, so nothing matches and the result is null.
    val last = minOf(SEARCH_LIMIT - 1, size - MAGIC.size)
    for (start in 0..last) {
      if (MAGIC.indices.all { head[start + it] == MAGIC[it] }) return start
    }
    return null
  }

  fun isPdf(bytes: ByteArray): Boolean = offset(bytes) != null

  /** Reads up to [HEAD_BYTES] bytes from the start of [stream]. */
  fun head(stream: InputStream): ByteArray {
    val head = ByteArray(HEAD_BYTES)
    var read = 0
    while (read < head.size) {
      val n = stream.read(head, read, head.size - read)
      if (n < 0) break
      read += n
    }
    // Copies only when the stream ended early, so the result never holds unread zero bytes.
    return if (read == head.size) head else head.copyOf(read)
  }

  fun isPdf(stream: InputStream): Boolean = isPdf(head(stream))

  fun isPdf(file: File): Boolean =
    runCatching { FileInputStream(file).use { isPdf(it) } }.getOrDefault(false)
}
