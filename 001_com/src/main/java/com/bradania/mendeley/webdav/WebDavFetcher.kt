package com.bradania.mendeley.webdav

import com.bradania.mendeley.observability.Analytics
import com.bradania.zotero.pdf.PdfHeader
import com.bradania.mendeley.util.AtomicFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/**
 * Brings one WebDAV PDF onto the device and into the import inbox, and
 * remembers which source version each inbox copy came from.
 *
 * The inbox copy is named `<stem>-<key>.pdf`, where the key is derived
 * from the source path, so a refetch of changed bytes replaces the same
 * file. The download lands in a staging temp file and is moved into the
 * inbox once it has been checked to be a PDF.
 */
class WebDavFetcher(
    private val client: WebDavClient,
    private val settings: WebDavSettings,
    private val inbox: File,
    private val staging: File,
    private val maxBytes: Long = MAX_PDF_BYTES,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val settle: (File) -> Unit = {},
) {
    /** The inbox copy for [item] when the source hasn't changed, else null. */
    suspend fun cached(item: WebDavItem): File? {
        val recorded = settings.source(keyOf(item)) ?: return null
        if (!sameVersion(recorded, item)) return null
        val file = File(inbox, recorded.file)
        // A record whose inbox file has been removed yields null, so the caller downloads it
        // again.
        return withContext(Dispatchers.IO) { file.takeIf { it.isFile } }
    }

    /** Download [item], write it into the import inbox, and return the file. */
    suspend fun download(item: WebDavItem): File {
        val key = keyOf(item)
        val staged = fetch(item, AtomicFiles.tempFor(File(staging, "$key.pdf")))
        try {
            val final = File(inbox, inboxName(item.name, key))
            withContext(Dispatchers.IO) {
                inbox.mkdirs()
                // REPLACE_EXISTING lets a refetch of changed bytes overwrite the earlier copy at
                // the same key. ATOMIC_MOVE means readers see either the old file or the new one,
                // never a partial write.
                Files.move(
                    staged.toPath(),
                    final.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
                settle(final)
            }
            // Recorded only after the file is in the inbox, so a failed move never leaves a record
            // pointing at a missing file.
            settings.rememberSource(
                key,
                WebDavSettings.Source(
                    item.path,
                    item.etag,
                    item.modified,
                    final.length(),
                    final.name,
                    now(),
                ),
            )
            return final
        } finally {
            // After a successful move the staged path no longer exists, so this delete only
            // removes a leftover when the move or settle failed.
            staged.delete()
        }
    }

    /**
     * The PDF's bytes for the "add as paper" path. Served from the inbox
     * copy when it is still the same source version, so adding a paper
     * right after opening it does not fetch WebDAV again.
     */
    suspend fun bytes(item: WebDavItem): ByteArray {
        cached(item)?.let { existing ->
            return withContext(Dispatchers.IO) { existing.readBytes() }
        }
        // A separate ".add" staging name keeps this temp file apart from one that download may be
        // writing for the same key.
        val staged = fetch(item, AtomicFiles.tempFor(File(staging, "${keyOf(item)}.add.pdf")))
        try {
            return withContext(Dispatchers.IO) { staged.readBytes() }
        } finally {
            staged.delete()
        }
    }

    /** Downloads [item] into [destination], checking that it is a PDF. */
    private suspend fun fetch(
        item: WebDavItem,
        destination: File,
    ): File {
        try {
            val status = client.getFile(item.url, destination, maxBytes)
            // Any status other than 200 is reported as not found, including server errors.
            if (status != 200) {
                throw WebDavError.NotFound()
            }
            if (!withContext(Dispatchers.IO) { isPdf(destination) }) {
                throw NotAPdf()
            }
            Analytics.webDavDownloaded(Analytics.WebDavDownload.OK, destination.length())
            return destination
        } catch (cause: CancellationException) {
            destination.delete()
            throw cause
        } catch (cause: Exception) {
            destination.delete()
            Analytics.webDavDownloaded(WebDavProblem.ofDownload(cause).problem.downloadOutcome)
            throw cause
        }
    }

    /** Stable per source path on this server. */
    fun keyOf(item: WebDavItem): String {
        // Decoded and composition-normalized, so differently encoded
        // spellings of the same path share a key.
        val decodedPath = Normalizer.normalize(Multistatus.percentDecode(item.path), Normalizer.Form.NFC)
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest("${client.server.base}\n$decodedPath".toByteArray(Charsets.UTF_8))
        // The first 8 digest bytes give 16 hex characters; the key covers the server base too, so
        // the same path on two servers gets different keys.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    override fun toString() = "WebDavFetcher(${client.server.kind.wire})"

    companion object {
        /** The inbox copy's name for [name] at source [key] — `<stem>-<key>.pdf`. */
        fun inboxName(
            name: String,
            key: String,
        ): String {
            // For example "My Paper (v2).PDF" with key "0a1b2c3d4e5f6071" becomes
            // "My_Paper__v2_-0a1b2c3d4e5f6071.pdf". The stem is cut to 60 characters after
            // replacement.
            val stem = name.replace(PDF_SUFFIX, "").replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
            return "$stem-$key.pdf"
        }

        // 512 MiB cap on a single downloaded PDF.
        const val MAX_PDF_BYTES = 512L * 1024 * 1024

        private val PDF_SUFFIX = Regex("""(?i)\.pdf$""")

        /**
         * The recorded source still names this version. ETags compare bare;
         * when neither side has an ETag, modified and size must both match
         * or the item is treated as changed.
         */
        fun sameVersion(
            source: WebDavSettings.Source,
            item: WebDavItem,
        ): Boolean {
            val had = source.etag?.let { bareEtag(it) }
            val has = item.etag?.let { bareEtag(it) }
            if (had == null && has == null) {
                // Without ETags a missing modified time on the item always counts as changed, even
                // if sizes agree.
                return item.modified != null &&
                    source.modified == item.modified &&
                    source.size == item.size
            }
            // An ETag on only one side never matches, so a server that starts or stops sending
            // ETags counts as a change.
            return had == has
        }

        /** [etag] without surrounding whitespace, weak prefix and quotes. */
        fun bareEtag(etag: String): String = etag.trim().removePrefix("W/").trim('"')

        /** Whether [file] starts with a PDF header. */
        fun isPdf(file: File): Boolean = PdfHeader.isPdf(file)
    }
}
