package com.bradania.zotero.webdav

import com.bradania.zotero.pdf.PdfHeader
import java.io.File
import java.util.UUID
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import com.bradania.mendeley.webdav.WebDavClient
import com.bradania.mendeley.webdav.WebDavError as ClientError

/**
 * The WebDAV transport: a ZIP beside a small `.prop` file holding its mtime and MD5. Everything
 * here is one attachment's file; this class only moves them.
 */
class ZoteroWebDavFiles(
    internal val client: WebDavClient,
    /** Where the scratch ZIPs are staged. */
    private val workDir: File,
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
    private val maxTotalWaitMs: Long = DEFAULT_MAX_TOTAL_WAIT_MS,
) {
    /**
     * Where a download's verified md5 came from.
     *
     * [UNCHECKED] means no expected md5 was given. [PROP] means the file matched the md5 in the
     * `.prop` stored beside it.
     */
    enum class Match(val wire: String) {
        ITEM("item"),
        PROP("prop"),
        UNCHECKED("unchecked"),
    }

    /**
     * What a whole download amounted to.
     *
     * `NotOnServer` is an outcome rather than a `WebDavError`: it concerns one attachment, not
     * the server.
     */
    sealed class Download {
        /**
         * The file was moved to where it was asked to go, already extracted. [matched] and [rule]
         * say what checked this file and how it was extracted.
         */
        class Stored(
            val md5: String,
            val mtimeMs: Long?,
            val size: Long,
            val matched: Match,
            val rule: ZoteroZip.Rule,
        ) : Download() {
            override fun toString() = "Stored(${matched.wire}, ${rule.wire}, $size bytes)"
        }

        data object NotOnServer : Download()

        /** The `.prop` exists but the `.zip` does not. */
        data object ZipMissing : Download()
    }

    /**
     * [lastSyncedMd5] is the md5 stored from this file last time.
     */
    class Replacing(val lastSyncedMd5: String?)

    /**
     * What an upload did. A [Conflict] is not an error to retry: another writer has the item.
     */
    sealed class Upload {
        /**
         * [sent] is false when their `.prop` already was this file.
         */
        class Stored(
            val md5: String,
            val mtimeMs: Long,
            val sent: Boolean,
        ) : Upload() {
            override fun toString() = "Stored(sent=$sent)"
        }

        class Conflict(
            val remoteMd5: String?,
            val remoteMtimeMs: Long,
        ) : Upload() {
            override fun toString() = "Conflict"
        }
    }

    /**
     * Up to 3 backoffs on a 429, within [maxTotalWaitMs] in total; the next one surfaces. One
     * budget is shared by all the calls of a single operation.
     */
    private inner class Backoff {
        private var waits = 0
        private var waited = 0L

        suspend fun <T> attempt(block: suspend () -> T): T {
            while (true) {
                try {
                    return block()
                } catch (e: ClientError.RateLimited) {
                    // Backoff doubles from 2 s per wait and is capped at 16 s: the first wait is 2
                    // 000 ms, then 4 000 ms, then 8 000 ms.
                    val backoff = minOf(1_000L * 2.0.pow(waits + 1), 16_000.0).toLong()
                    // A server Retry-After takes the place of the computed backoff, but any wait
                    // is raised to at least 500 ms, so a zero or tiny hint cannot spin.
                    val wait = maxOf(e.retryAfterMs ?: backoff, MIN_WAIT_MS)
                    // The check comes before counting, so the fourth 429 is rethrown, and so is
                    // any wait that would push the shared total past maxTotalWaitMs.
                    if (waits >= MAX_BACKOFFS || waited + wait > maxTotalWaitMs) throw WebDavError.of(e)
                    waits++
                    waited += wait
                    sleeper(wait)
                } catch (e: ClientError) {
                    // The client's own kind leaves as this transport's, which its callers read.
                    throw WebDavError.of(e)
                }
            }
        }
    }

    /**
     * Downloads an item's ZIP, extracts [filename] from it to [destination] and checks its md5
     * against [expectedMd5], then against the `.prop`. A mismatch is retried once before
     * [WebDavError.HashMismatch].
     *
     * [onProgress] follows the ZIP's download.
     */
    suspend fun download(
        itemKey: String,
        filename: String,
        expectedMd5: String?,
        destination: File,
        onProgress: ((done: Long, total: Long) -> Unit)? = null,
    ): Download {
        val backoff = Backoff()
        // Blank or whitespace-only hashes count as no hash, and case is folded, so the comparisons
        // below are against lowercase text.
        val expected = expectedMd5?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        var retried = false
        while (true) {
            // A fresh staging file per attempt, so a retry does not reuse the previous bytes.
            val staged = stagingFile(itemKey)
            var part: File? = null
            try {
                // A 401 on the ZIP counts as absence and is answered as a 404.
                val code = backoff.attempt { missingOn401(404) { client.getFile(zipUrl(itemKey), staged, 2_148_532_224L, false, onProgress) } }
                if (code != 200) {
                    val prop = readProp(itemKey, backoff)
                    // A readable `.prop` without its ZIP is reported apart from a plain absence;
                    // an invalid `.prop` counts as nothing there.
                    return if (prop is ZoteroProp.Read.Present) Download.ZipMissing else Download.NotOnServer
                }
                // The finally below removes the partial output.
                val dir = destination.absoluteFile.parentFile!!.also(File::mkdirs)
                // The extraction lands in a hidden, randomly named file beside the destination, so
                // the final move stays on one directory and a reader never sees half a file.
                val next = File(dir, ".${destination.name}.${UUID.randomUUID().toString().take(8)}.part")
                part = next
                val extracted = withContext(Dispatchers.IO) { ZoteroZip.extract(staged, filename, next) }

                var mtimeMs: Long? = null
                val matched = when {
                    // No expected hash to check against
                    expected == null -> Match.UNCHECKED
                    extracted.md5 == expected -> Match.ITEM
                    else -> {
                        // The `.prop` is only consulted after the item hash fails; a PROP match
                        // also supplies the mtime, which stays null otherwise.
                        val prop = readProp(itemKey, backoff)
                        if (prop is ZoteroProp.Read.Present && prop.hash == extracted.md5) {
                            mtimeMs = prop.mtimeMs
                            Match.PROP
                        } else {
                            null
                        }
                    }
                }
                if (matched == null) {
                    if (retried) throw WebDavError.HashMismatch()
                    retried = true
                    // One more full download with fresh staging; a second mismatch throws. The
                    // finally block still deletes this attempt's part and staging files before the
                    // loop restarts.
                    continue
                }

                withContext(Dispatchers.IO) { moveDownloadedPart(destination, next) }
                return Download.Stored(extracted.md5, mtimeMs, extracted.size, matched, extracted.rule)
            } finally {
                // After a successful finishDownload the part file is presumably gone, so this
                // delete only matters on failure or retry.
                part?.delete()
                staged.delete()
            }
        }
    }

    /**
     * ZIP first, prop last. [resumeFrom] is where a previous attempt is known to have stopped,
     * so the stages before it are not sent again.
     */
    suspend fun upload(
        itemKey: String,
        file: File,
        filename: String,
        mtimeMs: Long,
        replacing: Replacing? = null,
        resumeFrom: Stage = Stage.ZIP,
        /** Fired with the wire name of each stage being entered. */
        onStage: ((String) -> Unit)? = null,
        /** The ZIP's bytes, mid-transfer. */
        onProgress: ((done: Long, total: Long) -> Unit)? = null,
    ): Upload {
        val backoff = Backoff()
        val propUrl = propUrl(itemKey)
        var md5: String? = null

        if (resumeFrom == Stage.ZIP) {
            onStage?.invoke(Stage.ZIP.wire)
            // A `.prop` already holding this file's hash means there is nothing to send.
            if (replacing != null) {
                val own = withContext(Dispatchers.IO) { ZoteroZip.md5(file) }
                when (val prop = readProp(itemKey, backoff)) {
                    // With no usable `.prop` there is nothing to conflict with, so the upload goes
                    // ahead.
                    ZoteroProp.Read.Invalid, ZoteroProp.Read.Absent -> Unit
                    is ZoteroProp.Read.Present -> {
                        // The server already holds this exact file, so nothing is sent and sent is
                        // false.
                        if (prop.hash == own) return Upload.Stored(own, prop.mtimeMs, false)
                        // Anything but what we stored last time is somebody else's write
                        if (prop.hash == null || prop.hash != replacing.lastSyncedMd5?.trim()?.lowercase()) {
                            return Upload.Conflict(prop.hash, prop.mtimeMs)
                        }
                        // Ours: drop the old `.prop` before replacing the ZIP.
                        backoff.attempt { client.delete(propUrl, false) }
                    }
                }
            }
            val zip = stagingFile(itemKey)
            try {
                md5 = withContext(Dispatchers.IO) { ZoteroZip.create(file, filename, zip) }
                backoff.attempt { client.putFile(zipUrl(itemKey), zip, ZIP_CONTENT_TYPE, false, onProgress) }
            } finally {
                zip.delete()
            }
        }

        onStage?.invoke(Stage.PROP.wire)
        // Resuming at PROP has no ZIP hash, so the file itself is hashed
        val sum = md5 ?: withContext(Dispatchers.IO) { ZoteroZip.md5(file) }
        // The `.prop` is written last so it only ever names a ZIP that has already been sent.
        backoff.attempt { client.putBytes(propUrl, ZoteroProp.write(mtimeMs, sum), "text/xml", false) }
        return Upload.Stored(sum, mtimeMs, true)
    }

    /** Which half of an attachment to send. */
    enum class Stage(val wire: String) {
        ZIP("webdav_zip"),
        PROP("webdav_prop"),
    }

    suspend fun readProp(itemKey: String): ZoteroProp.Read = readProp(itemKey, Backoff())

    /**
     * DELETE both files behind one item, the `.prop` first.
     */
    suspend fun remove(itemKey: String) {
        val backoff = Backoff()
        // The `.prop` goes first, so a failure between the two deletes leaves a ZIP without a
        // `.prop` and never a `.prop` without its ZIP.
        backoff.attempt { client.delete(propUrl(itemKey), false) }
        backoff.attempt { client.delete(zipUrl(itemKey), false) }
    }

    override fun toString() = "ZoteroWebDavFiles(${client.server})"

    private suspend fun readProp(itemKey: String, backoff: Backoff): ZoteroProp.Read {
        // A 401 here becomes null and so reads as Absent; after the root PROPFIND, bad credentials
        // should fail there rather than looking like a missing file.
        val reply = backoff.attempt { missingOn401(null) { client.getText(propUrl(itemKey), PROP_ANSWERS, false) } } ?: return ZoteroProp.Read.Absent
        return ZoteroProp.read(reply.code, reply.body)
    }

    /**
     * A 401 on a single file is read as absence and answered with [missing]. The PROPFIND on the
     * Zotero root tells a missing file from bad credentials, which fail there as well.
     */
    private suspend fun <T> missingOn401(missing: T, block: suspend () -> T): T = try {
        block()
    } catch (e: ClientError.Auth) {
        // The outcome is not used; this call is only here so that it can throw.
        client.propfind(client.server.zoteroRoot, 0)
        missing
    }

    /** The item's ZIP and `.prop` on the server. */
    internal fun zipUrl(itemKey: String) = client.server.zoteroFile("$itemKey.zip")
    internal fun propUrl(itemKey: String) = client.server.zoteroFile("$itemKey.prop")

    /** A fresh staging file under [workDir]; the random part keeps concurrent transfers apart. */
    private fun stagingFile(itemKey: String) = workDir.also(File::mkdirs)
        .resolve("$itemKey.${UUID.randomUUID().toString().take(8)}.zip")

    companion object {
        const val MAX_BACKOFFS = 3
        const val DEFAULT_MAX_TOTAL_WAIT_MS = 60_000L
        private const val MIN_WAIT_MS = 500L
        private const val ZIP_CONTENT_TYPE = "application/zip"

        // 2 GiB plus 1 MiB: 2 147 483 648 + 1 048 576 = 2 148 532 224 bytes.
        private const val MAX_ZIP_BYTES = 2L * 1024 * 1024 * 1024 + 1024 * 1024

        /** Statuses a `.prop` read counts as an answer. */
        internal val PROP_ANSWERS = setOf(200, 300, 404)

        /**
         * A real PDF on disk? Checked by [PdfHeader] on the file's bytes.
         */
        internal fun isPdf(file: File) = file.length() >= 5 && file.inputStream().use(PdfHeader::isPdf)
    }
}
