/*
 * Moves file contents between the local side and a storage endpoint reached through a
 * ZoteroTransport. Upload hashes a Payload and asks `path` for authorization. It returns early if
 * the server already has that hash. Otherwise it streams the payload, wrapped in either multipart
 * framing or a server-given prefix and suffix, to the returned URL, then registers the upload key
 * back at `path`. Download streams into a hidden temp file beside the destination, checks the PDF
 * header when the name ends in .pdf, and then moves the file into place. Payload lets in-memory
 * and file-backed content share one size, hash and chunked-write interface.
 */
package com.bradania.zotero.zotero

import com.bradania.zotero.pdf.PdfHeader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink

import org.json.JSONException
import org.json.JSONObject

object ZoteroFileTransfer {
    /**
     * Used both for payload writes and for stream copies, so progress callbacks fire at most once
     * per 65536 bytes.
     */
    private const val CHUNK = 64 * 1024

    /**
     * `size` must equal the bytes `writeTo` emits, because concatBody declares its content length
     * from it.
     */
    sealed class Payload {
        abstract val size: Long
        abstract fun md5(): String
        abstract fun writeTo(sink: BufferedSink, onChunk: (Long) -> Unit)

        class Bytes(
            private val data: ByteArray,
        ) : Payload() {
            override val size: Long get() = data.size.toLong()
            override fun md5(): String = ZoteroClient.md5Hex(data)
            // Slices the array into CHUNK pieces: 150000 bytes go out as 65536, 65536 and 18928,
            // with onChunk called once per piece. An empty array writes nothing and never calls
            // onChunk.
            override fun writeTo(sink: BufferedSink, onChunk: (Long) -> Unit) {
                var offset = 0
                while (offset < data.size) {
                    val n = minOf(CHUNK, data.size - offset)
                    sink.write(data, offset, n)
                    offset += n
                    onChunk(n.toLong())
                }
            }
        }

        class Staged(
            private val file: File,
        ) : Payload() {
            /**
             * Read from disk on each access, so the file must stay unchanged from md5() through
             * the upload for the hash, the declared length and the sent bytes to agree.
             */
            override val size: Long get() = file.length()
            override fun md5(): String = ZoteroClient.md5Hex(file)
            override fun writeTo(sink: BufferedSink, onChunk: (Long) -> Unit) {
                file.inputStream().use { input ->
                    val buffer = ByteArray(CHUNK)
                    while (true) {
                        // A read can return fewer than CHUNK bytes, so onChunk receives the actual
                        // count, not the buffer size.
                        val n = input.read(buffer)
                        if (n < 0) break
                        sink.write(buffer, 0, n)
                        onChunk(n.toLong())
                    }
                }
            }
        }
    }

    suspend fun upload(
        transport: ZoteroTransport,
        path: String,
        filename: String,
        contentType: String,
        data: ByteArray,
        oldMd5: String?,
        onStage: ((String) -> Unit)? = null,
    ): String = upload(
        transport, path, filename, contentType, Payload.Bytes(data), oldMd5, onStage, onProgress = null,
    )

    /**
     * Returns the payload's md5 hex, both when the server already holds the file and after a full
     * transfer.
     */
    suspend fun upload(
        transport: ZoteroTransport,
        path: String,
        filename: String,
        contentType: String,
        payload: Payload,
        oldMd5: String?,
        onStage: ((String) -> Unit)? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): String {
        // The hash runs on the IO dispatcher because Staged reads the whole file to compute it.
        val md5 = withContext(Dispatchers.IO) { payload.md5() }
        // With a known previous hash, the request only succeeds if the stored file still matches
        // it. Without one, `*` asks that no file exist yet. The same headers go on the register
        // request too.
        val extraHeaders = if (oldMd5 != null) {
            mapOf("If-Match" to oldMd5)
        } else {
            mapOf("If-None-Match" to "*")
        }

        onStage?.invoke(ZoteroClient.PdfAddStage.UPLOAD_AUTHORIZE.wire)
        val body = FormBody.Builder()
            .add("md5", md5)
            .add("filename", filename)
            .add("filesize", payload.size.toString())
            .add("mtime", System.currentTimeMillis().toString())
            .add("params", "1")
            .build()
        val authorize = transport.request("POST", path, body = body, headers = extraHeaders)
        // Only malformed JSON becomes a ZoteroDecodingException prefixed with the path. Errors
        // thrown by the transport propagate unchanged.
        val parsed = try {
            parseAuthorizeResponse(JSONObject(authorize.body))
        } catch (e: JSONException) {
            throw ZoteroDecodingException("$path: ${e.message}")
        }

        // The server already holds a file with this md5; nothing to transfer.
        if (parsed.exists) {
            // Reports 1 of 1 so a progress display still reaches completion when nothing is sent.
            onProgress?.invoke(1L, 1L)
            return md5
        }

        val uploadUrl = parsed.url ?: throw ZoteroDecodingException("Upload authorization missing url")
        val uploadKey = parsed.uploadKey ?: throw ZoteroDecodingException("Upload authorization missing uploadKey")

        onStage?.invoke(ZoteroClient.PdfAddStage.UPLOAD_STORAGE.wire)
        val uploadBody: RequestBody
        // A non-empty params map selects multipart form encoding. Otherwise the body is the raw
        // prefix, then the payload, then the raw suffix, and a missing prefix or suffix adds zero
        // bytes.
        if (parsed.params.isNotEmpty()) {
            // The boundary is the fixed prefix plus 32 hex digits from a random UUID with its
            // hyphens removed.
            val boundary = "BradaniaBoundary${UUID.randomUUID().toString().replace("-", "")}"
            val contentTypeHeader = "multipart/form-data; boundary=$boundary"
            val head = multipartHead(boundary, parsed.params, contentType).toByteArray(Charsets.UTF_8)
            val tail = multipartTail(boundary).toByteArray(Charsets.UTF_8)
            uploadBody = concatBody(contentTypeHeader, head, payload, tail, onProgress)
        } else {
            // A content type supplied by the server takes precedence over the caller's.
            val mediaType = parsed.contentType ?: contentType
            uploadBody = concatBody(
                contentType = mediaType,
                head = (parsed.prefix ?: "").toByteArray(Charsets.UTF_8),
                payload = payload,
                tail = (parsed.suffix ?: "").toByteArray(Charsets.UTF_8),
                onProgress = onProgress,
            )
        }
        transport.postUnauthenticated(uploadUrl, uploadBody)

        onStage?.invoke(ZoteroClient.PdfAddStage.UPLOAD_REGISTER.wire)
        // Registers the completed upload by its key at the same path and under the same
        // conditional headers as the authorization.
        val registerBody = FormBody.Builder().add("upload", uploadKey).build()
        transport.request("POST", path, body = registerBody, headers = extraHeaders)
        return md5
    }

    private fun concatBody(
        contentType: String,
        head: ByteArray,
        payload: Payload,
        tail: ByteArray,
        onProgress: ((Long, Long) -> Unit)?,
    ): RequestBody {
        return object : RequestBody() {
            override fun contentType(): MediaType = contentType.toMediaType()
            /**
             * For example, a 300-byte head, 1000-byte payload and 50-byte tail declare 1350 bytes.
             */
            override fun contentLength(): Long = head.size + payload.size + tail.size
            override fun writeTo(sink: BufferedSink) {
                sink.write(head)
                // The count starts after the head, so the first callback already includes its
                // bytes. Because `sent` is local, each call to writeTo restarts the count.
                var sent = head.size.toLong()
                payload.writeTo(sink) { bytes ->
                    sent += bytes
                    onProgress?.invoke(sent, contentLength())
                }
                sink.write(tail)
                sent += tail.size
                // The final callback gets sent equal to contentLength, covering the tail.
                onProgress?.invoke(sent, contentLength())
            }
        }
    }

    data class AuthorizeUpload(
        val exists: Boolean,
        val url: String?,
        val contentType: String?,
        val prefix: String?,
        val suffix: String?,
        val uploadKey: String?,
        val params: Map<String, String>,
    )

    fun parseAuthorizeResponse(json: JSONObject): AuthorizeUpload {
        /**
         * Accepts a boolean, any nonzero number, or a trimmed "1" or case-insensitive "true". So
         * "True " and 2 both count as true, while "yes", 0 and a missing key count as false.
         */
        val exists = when (val e = json.opt("exists")) {
            is Boolean -> e
            is Number -> e.toInt() != 0
            is String -> e.trim().let { it == "1" || it.equals("true", true) }
            else -> false
        }
        /**
         * Every param value is turned into a string, with a null result stored as an empty string.
         * A missing params object gives an empty map and selects the prefix/suffix path.
         */
        val params = json.optJSONObject("params")?.let { obj ->
            obj.keys().asSequence().associateWith { obj.opt(it)?.toString() ?: "" }
        } ?: emptyMap()
        return AuthorizeUpload(
            exists = exists,
            url = json.optString("url").replace("\\", "").takeIf { it.isNotEmpty() },
            contentType = json.optString("contentType").takeIf { it.isNotEmpty() },
            prefix = json.optString("prefix").takeIf { it.isNotEmpty() },
            suffix = json.optString("suffix").takeIf { it.isNotEmpty() },
            uploadKey = json.optString("uploadKey").takeIf { it.isNotEmpty() },
            params = params,
        )
    }

    fun multipartHead(
        boundary: String,
        params: Map<String, String>,
        mimeType: String,
    ): String {
        val sb = StringBuilder()
        // Sorting by name makes the head's part order the same no matter how the map was iterated.
        for ((name, value) in params.toSortedMap()) {
            sb.append("--").append(boundary).append("\r\n")
            sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
            sb.append(value).append("\r\n")
        }
        sb.append("--").append(boundary).append("\r\n")
        // The file part comes last and is left open. Its data follows directly after the blank
        // line, and multipartTail closes it.
        sb.append("Content-Disposition: form-data; name=\"file\"\r\n")
        sb.append("Content-Type: ").append(mimeType).append("\r\n\r\n")
        return sb.toString()
    }

    /**
     * The leading CRLF ends the file data before the closing boundary line.
     */
    fun multipartTail(boundary: String): String = "\r\n--$boundary--\r\n"

    suspend fun download(
        transport: ZoteroTransport,
        path: String,
        destination: File,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        // The mkdirs result is ignored; a missing directory surfaces later when the temp file is
        // opened.
        val parent = destination.absoluteFile.parentFile
        parent?.mkdirs()
        // Write to a hidden temp file next to the destination, then move it into place.
        val temp = File(
            parent,
            ".${destination.name}.${UUID.randomUUID().toString().take(8)}.part",
        )

        try {
            transport.download(path) { response: Response ->
                val total = response.body.contentLength()
                temp.outputStream().use { out ->
                    copyStream(response.body.byteStream(), out, total, onProgress)
                }
            }

            // A failed check throws before the move, so an existing destination is left untouched
            // and finally removes the temp file.
            if (destination.name.endsWith(".pdf", ignoreCase = true) && !isPdfFile(temp)) {
                throw ZoteroDecodingException("$path: not a PDF (${temp.length()} bytes)")
            }

            // With ATOMIC_MOVE, readers of the destination see either the old file or the complete
            // new one, never a partial write.
            Files.move(
                temp.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move no temp file remains, so this only removes leftovers from a
            // failed or interrupted transfer.
            temp.delete()
        }
    }

    /**
     * Holds the whole response body in memory and reports no progress.
     */
    suspend fun downloadBytes(transport: ZoteroTransport, path: String): ByteArray {
        return transport.download(path) { response: Response ->
            val out = ByteArrayOutputStream()
            copyStream(response.body.byteStream(), out, response.body.contentLength(), null)
            out.toByteArray()
        }
    }

    private fun copyStream(
        input: InputStream,
        out: OutputStream,
        total: Long,
        onProgress: ((Long, Long) -> Unit)?,
    ) {
        val buffer = ByteArray(CHUNK)
        var received = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            received += n
            onProgress?.invoke(received, total)
        }
        out.flush()
    }

    fun isPdf(bytes: ByteArray): Boolean = PdfHeader.isPdf(bytes)

    fun isPdfFile(file: File): Boolean {
        // Files shorter than 5 bytes are rejected without being opened.
        if (file.length() < 5) return false
        return file.inputStream().use { input -> PdfHeader.isPdf(input) }
    }
}
