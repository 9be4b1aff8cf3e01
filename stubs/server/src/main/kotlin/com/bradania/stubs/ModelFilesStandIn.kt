/*
 * Serves a file from the folder named by the models property, picked by the request path's last
 * segment, and resumes from an open-ended `bytes=N-` range with a 206.
 */
package com.bradania.stubs

import java.io.File

/**
 * Stand-in for the model download host: `/models/…` serves, by file name, the files of the folder named
 * by `-Dbradania.stubs.models`, with their length and `Range` resumes. The app reaches it through
 * `-Dbradania.models.base=<this server>`. What the app checks after a download (the catalogue's size and
 * SHA-256) is its own: only the catalogue's own file passes.
 */
object ModelFilesStandIn {
    fun serve(call: Call, path: String) {
        val folder = System.getProperty("bradania.stubs.models")
            ?: throw Refusal(404, "no model folder: start with -Dbradania.stubs.models=<folder>\n")
        val file = File(folder, path.substringAfterLast('/'))
        if (path.substringAfterLast('/').isEmpty() || !file.isFile) throw Refusal(404, "no $path in $folder\n")
        val length = file.length()
        val from = call.header("Range")?.let { Regex("""bytes=(\d+)-""").find(it) }
            ?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it < length } ?: 0L
        val exchange = call.exchange
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        if (from > 0L) exchange.responseHeaders.set("Content-Range", "bytes $from-${length - 1}/$length")
        val status = if (from > 0L) 206 else 200
        if (call.method == "HEAD") return exchange.sendResponseHeaders(status, -1)
        exchange.sendResponseHeaders(status, length - from)
        file.inputStream().use { input ->
            input.skipNBytes(from)
            exchange.responseBody.use { input.copyTo(it) }
        }
    }
}
