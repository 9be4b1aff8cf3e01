package com.bradania.zotero.zotero

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A [RequestBody] that streams `head`, then the [payload], then `tail` as one request.
 *
 * [onProgress] receives the bytes written so far and the total request length, after the head, as the payload
 * is written, and once more after the tail.
 */
internal class ConcatRequestBody(
    private val head: ByteArray,
    private val payload: ZoteroFileTransfer.Payload,
    private val tail: ByteArray,
    private val mediaType: String,
    private val onProgress: ((written: Long, total: Long) -> Unit)?,
) : RequestBody() {
    /**
     * Fixed when the body is built; the payload's size must match the bytes it writes, or the
     * declared content length goes wrong.
     */
    private val length: Long = head.size + payload.size + tail.size

    override fun contentType(): MediaType = mediaType.toMediaType()

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        var sent = 0L
        sink.write(head)
        sent += head.size
        // The first report comes after the head alone, before any payload bytes are sent.
        onProgress?.invoke(sent, length)

        payload.writeTo(sink) {
            // Each callback value is the count of payload bytes just written, so sent accumulates
            // them after the head.
            sent += it
            onProgress?.invoke(sent, length)
        }

        sink.write(tail)
        // The final report is exactly (length, length), so a listener always sees completion.
        onProgress?.invoke(length, length)
    }
}
