package com.bradania.mendeley.webdav

import com.bradania.mendeley.observability.Analytics

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.Normalizer
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-demand paper fetch.
 *
 * [download] streams a PDF to a private staging file, checks the `%PDF-` magic, then
 * *moves* it into [inbox]. The source is remembered only after the move has finished,
 * so a cancelled or failed fetch leaves no record of a local copy.
 */
class WebDavFetcher(
    private val client: WebDavClient,
    private val settings: WebDavSettings,
    private val inbox: File,
    private val staging: File,
    private val maxBytes: Long = MAX_PDF_BYTES,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * The inbox copy of [item], if one is remembered and still matches the server's
     * version.
     */
    suspend fun cached(item: WebDavItem): File? {
        val source = settings.source(keyOf(item)) ?: return null
        if (!sameVersion(source, item)) return null // server changed: the copy is stale
        val file = File(inbox, source.file)
        return withContext(Dispatchers.IO) { file.takeIf { it.isFile && isPdf(it) } }
    }

    /** Copies [item] into the inbox and remembers where it went. */
    suspend fun download(item: WebDavItem): File {
        val key = keyOf(item)
        val staged = staging.resolve("$key.pdf")
        // fetch deletes the staged file itself on failure, so nothing needs cleaning up before the
        // try.
        val outcome = fetch(item, staged)

        try {
            val final = inbox.resolve(inboxName(item.name, key))
            withContext(Dispatchers.IO) {
                inbox.mkdirs()
                // REPLACE_EXISTING: a re-fetch after a server change lands on the same
                // deterministic name.
                Files.move(
                    outcome.toPath(),
                    final.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }
            // The remembered size is the local copy's, not the listing's.
            settings.rememberSource(
                key,
                WebDavSettings.Source(
                    path = item.path,
                    etag = item.etag,
                    modified = item.modified,
                    size = final.length(),
                    file = final.name,
                    now(),
                ),
            )
            return final
        } finally {
            // After a successful move this delete finds nothing; it only matters when the move or
            // remembering throws.
            outcome.delete()
        }
    }

    /** Reads [item]'s bytes, preferring a current local copy. */
    suspend fun bytes(item: WebDavItem): ByteArray {
        cached(item)?.let { return withContext(Dispatchers.IO) { it.readBytes() } }
        // The ".add" suffix gives this staging file a different name from the one download uses
        // for the same key.
        val staged = staging.resolve("${keyOf(item)}.add.pdf")
        val outcome = fetch(item, staged)
        try {
            return withContext(Dispatchers.IO) { outcome.readBytes() }
        } finally {
            outcome.delete()
        }
    }

    private suspend fun fetch(item: WebDavItem, destination: File): File {
        try {
            val status = client.getFile(item.url, destination, maxBytes)
            // Any non-200 status is reported as NotFound and the partial file is removed below.
            if (status != 200) throw WebDavError.NotFound() // anything but 200 counts as missing
            val ok = withContext(Dispatchers.IO) { isPdf(destination) }
            if (!ok) throw NotAPdf()
            Analytics.webDavDownloaded(Analytics.WebDavDownload.OK, destination.length())
            return destination
        } catch (e: CancellationException) {
            // Cancellation is rethrown without an analytics event, so a cancel is not counted as a
            // failed download.
            destination.delete() // partial file must not linger
            throw e
        } catch (e: Exception) {
            destination.delete()
            Analytics.webDavDownloaded(WebDavProblem.ofDownload(e).problem.downloadOutcome)
            throw e
        }
    }

    /**
     * Stable key for this server and path: the first 8 bytes of a SHA-256 over the
     * server base and the decoded, NFC-normalised path, as hex.
     */
    fun keyOf(item: WebDavItem): String {
        // The newline separates server base from path, so two different base/path splits can't
        // produce the same text. Decoding and NFC make differently encoded spellings of one path
        // share a key.
        val basis = client.server.base.toString() + "\n" + Normalizer.normalize(Multistatus.percentDecode(item.path), Normalizer.Form.NFC)
        val digest = MessageDigest.getInstance("SHA-256").digest(basis.toByteArray(Charsets.UTF_8))
        // Eight bytes give 16 hex characters, e.g. bytes 0x0a 0xff become "0aff".
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    // Shows only the server kind, not the client or its settings.
    override fun toString(): String = "WebDavFetcher(" + client.server.kind.wire + ")"

    companion object {
        /** 512 MiB cap on a single download. */
        const val MAX_PDF_BYTES: Long = 512L * 1024L * 1024L

        /** True if the file begins with the `%PDF-` magic; false if it can't be read. */
        fun isPdf(file: File): Boolean =
            try {
                file.inputStream().use { input ->
                    val head = ByteArray(5)
                    var read = 0
                    // A single read may return fewer bytes than asked, so it loops until five
                    // arrive or the stream ends.
                    while (read < head.size) {
                        val n = input.read(head, read, head.size - read)
                        if (n < 0) break
                        read += n
                    }
                    // Fewer than five bytes, as in an empty or truncated file, is never a PDF.
                    read == head.size && String(head, Charsets.US_ASCII) == "%PDF-"
                }
            } catch (_: Throwable) {
                false
            }

        // Strips whitespace, a weak `W/` prefix and surrounding quotes.
        fun bareEtag(etag: String): String =
            etag.trim()
                .removePrefix("W/")
                .trim('"')

        /**
         * Inbox file name: [name] without its `.pdf` suffix, reduced to safe ASCII and
         * at most 60 characters, followed by [key].
         */
        fun inboxName(name: String, key: String): String {
            // Only a trailing ".pdf" is dropped, in any case: "Paper.PDF" becomes "Paper", while
            // "a.pdf.bak" stays whole.
            val slug = PDF_SUFFIX.replace(name, "")
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .take(60)
            // The key suffix keeps two items with the same slug from overwriting each other.
            return "$slug-$key.pdf"
        }

        private val PDF_SUFFIX = Regex("""(?i)\.pdf$""")

        /**
         * Whether the remembered [source] still matches the listed [item]: by ETag when
         * either side has one, otherwise by modification time and size.
         */
        fun sameVersion(source: WebDavSettings.Source, item: WebDavItem): Boolean {
            val etag = source.etag?.let(::bareEtag)
            val listedEtag = item.etag?.let(::bareEtag)
            // If only one side has an ETag the two can't be equal, so the copy is treated as stale
            // rather than falling back to time and size.
            if (etag != null || listedEtag != null) return etag == listedEtag
            if (item.modified == null || source.modified == null) return false
            // Without an ETag the copy counts as current only if both modification time and size
            // match; a missing time on either side always reads as changed.
            return item.modified == source.modified && source.size == item.size
        }
    }
}
