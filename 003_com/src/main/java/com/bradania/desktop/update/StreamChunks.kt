package com.bradania.desktop.update

import java.io.InputStream

/** Read/hash buffer size for streaming passes over a downloaded artifact. */
internal const val UPDATE_CHUNK_BYTES = 64 * 1024

/**
 * Reads this stream to the end in [UPDATE_CHUNK_BYTES] chunks, handing each filled
 * [buffer] and its read length to [block].
 */
internal inline fun InputStream.forEachChunk(block: (buffer: ByteArray, read: Int) -> Unit) {
    // One buffer is reused for every chunk, so block must not keep a reference to it after
    // returning.
    val buffer = ByteArray(UPDATE_CHUNK_BYTES)
    while (true) {
        val read = read(buffer)
        // Only a negative count means end of stream; a zero-length read is passed to block and the
        // loop continues.
        if (read < 0) return
        block(buffer, read)
    }
}
