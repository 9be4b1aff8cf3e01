/*
 * Brings an attachment's PDF into the local file cache and records in a SyncCatalog where each
 * copy came from. fetch reuses a copy already cached unless it is stale: linked files are checked
 * by modification time and others by md5. Otherwise it hands over to transfer, which copies linked
 * files directly or tries WebDAV, Zotero storage and the nearer Zotero in the order sourceOrder
 * gives. Each success goes through keep, which writes the catalog entry and builds the Fetched
 * result. adoptUploaded and discardUploaded seed or clear the same cache and catalog for freshly
 * uploaded files.
 */
package com.bradania.zotero.sync

import android.content.Context

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavAccount
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavSettingsStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException
import com.bradania.zotero.zotero.ZoteroReadRelay

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfDownloads {

    /**
     * Unpacks a remote document into the detailed overload; the group defaults to the document's
     * own.
     */
    suspend fun fetch(
        client: ZoteroClient,
        context: Context,
        doc: ZoteroClient.RemoteDocument,
        groupId: String? = doc.groupId,
    ): Fetched {
        // A document without a file id fails here with an IllegalStateException before anything is
        // read or written.
        val fileId = doc.fileId ?: error("no PDF attached")
        return fetch(
            client, context, doc.id, fileId, doc.filehash, doc.title, groupId,
            fileName = doc.fileName, linkMode = doc.linkMode,
            linkedPath = doc.linkedPath, fileMtime = doc.fileMtime,
        )
    }

    suspend fun fetch(
        client: ZoteroClient,
        context: Context,
        documentId: String,
        fileId: String,
        filehash: String?,
        title: String,
        groupId: String?,
        fileName: String? = null,
        linkMode: String? = null,
        linkedPath: String? = null,
        fileMtime: Long? = null,
        maxWaitMs: Long = 60_000L,
    ): Fetched {
        // Only the exact link mode "linked_file" marks the file as linked; any other value, or
        // null, goes through the source loop.
        val want = Want(documentId, fileId, filehash, title, groupId, fileName, linked = linkMode == "linked_file", linkedPath, fileMtime)
        val catalog = SyncCatalog(context, client.userId)
        val target = client.cachedFilePath(fileId)
        if (target.exists()) {
            val known = catalog.entry(fileId)
            // A cached file with no catalog entry is recorded on the spot, with an empty hash when
            // none is given, but known stays null, so the result has no source and the md5 check
            // below sees no recorded hash.
            if (known == null) catalog.record(fileId, documentId, filehash.orEmpty(), title, groupId)
            // An empty recorded hash falls back to the caller's: a recorded "" with filehash "abc"
            // gives "abc".
            val recordedHash = known?.filehash?.ifEmpty { null } ?: filehash
            val recordedGroup = known?.groupId ?: groupId
            val here = Fetched(target, fileId, recordedHash, recordedGroup, known?.source)
            // Linked files are judged by modification time, on the IO dispatcher; others by md5,
            // where a missing hash on either side counts as unchanged, so a copy recorded just
            // above is never stale.
            val stale = if (want.linked) {
                withContext(Dispatchers.IO) { checkStale(context, client, known) }
            } else {
                md5Changed(known?.filehash, filehash)
            }
            if (stale) {
                DiagnosticLog.record("transfer", "download · the copy here is not the item's file any more file=$fileId")
                // If the updated file cannot be brought down, the copy here stays.
                try {
                    return transfer(client, context, catalog, target, want, known?.source, maxWaitMs)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DiagnosticLog.record("transfer", "download · kept the copy here (${e.javaClass.simpleName}) file=$fileId")
                    return here
                }
            }
            return here
        }
        val entry = catalog.entry(fileId)
        // With nothing cached, a source remembered in the catalog is tried first.
        return transfer(client, context, catalog, target, want, entry?.source, maxWaitMs)
    }

    /** What a download is after. */
    internal class Want(
        val documentId: String, val fileId: String,
        /** md5 Zotero holds for the file. */
        val filehash: String?, val title: String, val groupId: String?,
        val fileName: String?, val linked: Boolean, val linkedPath: String?,
        val fileMtime: Long?,
    )

    /** Bring the file down wherever it is kept, and catalog where it came from. */
    private suspend fun transfer(
        client: ZoteroClient,
        ctx: Context,
        catalog: SyncCatalog,
        target: File,
        want: Want,
        remembered: FileSource?,
        maxWaitMs: Long,
    ): Fetched {
        /**
         * Linked files skip the source loop; the copy's own stat supplies the recorded
         * modification time.
         */
        if (want.linked) {
            val copied = LinkedFiles.copy(ctx, client.userId, want.fileId, want.linkedPath, target)
            return keep(catalog, target, want, FileSource.LINKED, null, copied.stat?.mtimeMs, copied)
        }
        /**
         * Only the personal library reads the stored mode; a group always counts as ZOTERO mode,
         * which puts Zotero storage ahead of any WebDAV account.
         */
        val mode = if (want.groupId.isNullOrEmpty()) WebDavSettingsStore(ctx, client.userId).settings.mode else FileSyncMode.ZOTERO
        val webdav = WebDavAccounts.forDownload(ctx, client.userId, want.groupId)
        val pc = ZoteroReadRelay.provider
        /**
         * Holds the first exception any source raised; later ones never replace it, and it is what
         * gets thrown when every source misses.
         */
        var failure: Exception? = null
        /**
         * Keeps the WebDAV result so it is reported once, either with a Zotero storage success or
         * when everything fails.
         */
        var webdavOutcome: Analytics.WebDavDownload? = null

        /**
         * Returns the stored download, or null when the server lacks the file; errors from
         * verification or the download itself reach the loop, which records them.
         */
        suspend fun fromWebDav(account: WebDavAccount): ZoteroWebDavFiles.Download.Stored? {
            account.ensureVerified()
            DiagnosticLog.record("transfer", "download · start from WebDAV (${account.server.kind.wire}) file=${want.fileId}")
            return when (val result = account.download(want.fileId, want.fileName.orEmpty(), want.filehash, target, maxWaitMs)) {
                is ZoteroWebDavFiles.Download.Stored -> {
                    DiagnosticLog.record("transfer", "download · saved from WebDAV (${result.matched.wire}) file=${want.fileId}")
                    result
                }
                ZoteroWebDavFiles.Download.NotOnServer,
                ZoteroWebDavFiles.Download.ZipMissing,
                -> {
                    DiagnosticLog.record("transfer", "download · not on the WebDAV server ($result) file=${want.fileId}")
                    null
                }
            }
        }

        /**
         * True once the file is written to target; a not-found answer returns false without being
         * kept as the failure.
         */
        suspend fun fromZfs(): Boolean {
            if (ZoteroClient.normalizedMd5(want.filehash) == null) {
                // Without an md5 there is nothing to fetch from Zotero storage.
                DiagnosticLog.record("transfer", "download · not in Zotero storage (no md5) file=${want.fileId}")
                return false
            }
            DiagnosticLog.record("transfer", "download · start file=${want.fileId}")
            try {
                client.downloadFile(want.fileId, target, groupId = want.groupId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ZoteroNotFoundException) {
                DiagnosticLog.record("transfer", "download · not in Zotero storage file=${want.fileId}")
                return false
            } catch (e: Exception) {
                if (failure == null) failure = e
                return false
            }
            return true
        }

        suspend fun fromPc(): Boolean {
            if (pc == null) return false
            // Only after another source failed, or when this file came from here before.
            if (failure == null && remembered != FileSource.PC) return false
            if (!pc.available()) return false
            DiagnosticLog.record("transfer", "download · asking the nearer Zotero file=${want.fileId}")
            try {
                withContext(Dispatchers.IO) { pc.file(want.fileId, want.groupId, target) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DiagnosticLog.record("transfer", "download · the nearer Zotero did not give it file=${want.fileId}")
                if (failure == null) failure = e
                return false
            }
            DiagnosticLog.record("transfer", "download · saved from the nearer Zotero file=${want.fileId}")
            return true
        }

        /**
         * Returns on the first source that succeeds; a failing source moves the loop on to the
         * next.
         */
        for (source in sourceOrder(mode, webdav != null, remembered, pc != null)) {
            when (source) {
                FileSource.WEBDAV -> if (webdav != null) {
                    val stored = try {
                        fromWebDav(webdav)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The exception is turned into an analytics outcome here, and WebDAV is
                        // left for the next source.
                        webdavOutcome = Analytics.webDavDownloadOutcome(e)
                        if (failure == null) failure = e
                        continue
                    }
                    if (stored != null) {
                        Analytics.webDavDownloaded(Analytics.WebDavDownload.OK, stored.size, Analytics.WebDavVia.WEBDAV)
                        return keep(
                            catalog, target, want, FileSource.WEBDAV,
                            filehash = ZoteroClient.normalizedMd5(want.filehash) ?: stored.md5,
                            fileMtime = stored.mtimeMs ?: want.fileMtime,
                        )
                    }
                    // Reached only when the WebDAV server had no copy; if Zotero storage then
                    // serves the file, this outcome is reported as a fallback.
                    webdavOutcome = Analytics.WebDavDownload.NOT_ON_SERVER
                }
                FileSource.ZFS -> if (fromZfs()) {
                    DiagnosticLog.record("transfer", "download · saved file=${want.fileId}")
                    // A WebDAV outcome seen earlier is reported as served by the Zotero storage fallback.
                    webdavOutcome?.let { Analytics.webDavDownloaded(it, target.length(), Analytics.WebDavVia.ZFS_FALLBACK) }
                    return keep(catalog, target, want, FileSource.ZFS, want.filehash, want.fileMtime)
                }
                FileSource.LINKED -> Unit // handled above
                FileSource.PC -> if (fromPc()) return keep(catalog, target, want, FileSource.PC, want.filehash, want.fileMtime)
            }
        }
        /**
         * Every source missed, so any WebDAV outcome is reported without a size.
         */
        webdavOutcome?.let { Analytics.webDavDownloaded(it) }
        /**
         * With no recorded failure, for example when each source answered not-found, a not-found
         * error is thrown instead.
         */
        throw failure ?: ZoteroNotFoundException("attachment ${want.fileId} has no file in Zotero storage")
    }

    /** When the PDF kept here is no longer the attachment's file. */
    private suspend fun checkStale(
        ctx: Context,
        client: ZoteroClient,
        entry: SyncCatalog.Entry?,
    ): Boolean {
        // Only linked entries are checked this way; a missing entry counts as fresh.
        if (entry == null || entry.source != FileSource.LINKED) return false
        val live = LinkedFiles.lastMtime(ctx, client.userId, entry)
        // Stale only when a recorded time exists and the live one is later; an equal or earlier
        // time counts as fresh.
        if (live != null) return entry.mtime != null && live > entry.mtime
        // The linked file is not reachable here, so Zotero is asked instead.
        return client.attachmentChangedSince(entry.fileId, entry.mtime).changed
    }

    /**
     * Order to try the sources in: only Zotero storage without WebDAV, WebDAV first in WebDAV
     * mode and Zotero storage first otherwise, the nearer Zotero last when reachable, and the
     * remembered source moved to the front.
     */
    internal fun sourceOrder(
        mode: FileSyncMode,
        webDav: Boolean,
        remembered: FileSource?,
        pc: Boolean = false,
    ): List<FileSource> {
        // Example: WEBDAV mode with an account, remembered ZFS and pc true gives [WEBDAV, ZFS],
        // then [WEBDAV, ZFS, PC], then [ZFS, WEBDAV, PC].
        val default = when {
            !webDav -> listOf(FileSource.ZFS)
            mode == FileSyncMode.WEBDAV -> listOf(FileSource.WEBDAV, FileSource.ZFS)
            else -> listOf(FileSource.ZFS, FileSource.WEBDAV)
        }
        val order = if (pc) default + FileSource.PC else default
        // A remembered source not in the list, such as LINKED or WEBDAV without an account, leaves
        // the order unchanged; the minus removes its single occurrence.
        return if (remembered != null && remembered in order) listOf(remembered) + (order - remembered) else order
    }

    /** Whether the two md5s differ; a missing one on either side counts as unchanged. */
    internal fun md5Changed(recorded: String?, current: String?): Boolean {
        // normalizedMd5 returning null on either side ends the check as unchanged.
        val then = ZoteroClient.normalizedMd5(recorded) ?: return false
        val now = ZoteroClient.normalizedMd5(current) ?: return false
        return then != now
    }

    /** Longest wait for a download made in the background. */
    const val BACKGROUND_MAX_WAIT_MS: Long = 10 * 60 * 1000L

    /**
     * The cached file plus the hash, group and source that were recorded for it.
     */
    class Fetched(
        val file: File,
        val fileId: String,
        val filehash: String?,
        val groupId: String?,
        /** Null when the file was already here and its origin is not recorded. */
        val source: FileSource? = null,
    )

    /**
     * Record a file whose upload was just confirmed, so it opens without a download.
     * Returns false when there is no md5 to record for it.
     */
    suspend fun adoptUploaded(
        client: ZoteroClient,
        context: Context,
        created: ZoteroClient.CreatedItem,
        write: (File) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        val fileId = created.fileId
        val groupId = created.groupId
        val target = client.cachedFilePath(fileId)
        /**
         * The file is written before the md5 check, so it stays in the cache even when false is
         * returned and nothing is cataloged.
         */
        write(target)
        val md5 = created.filehash?.let(ZoteroClient::normalizedMd5)
        if (md5 == null) return@withContext false
        SyncCatalog(context, client.userId).record(fileId, created.id, md5, created.title, groupId)
        true
    }

    /** Delete the cached copy and its catalog entry. */
    fun discardUploaded(client: ZoteroClient, context: Context, fileId: String) {
        // The boolean result of delete is ignored, so a file already gone is not an error.
        client.cachedFilePath(fileId).delete()
        SyncCatalog(context, client.userId).remove(fileId)
    }

    /** Record in the catalog where the file came from, and return it. */
    private fun keep(
        catalog: SyncCatalog,
        target: File,
        want: Want,
        source: FileSource,
        filehash: String?,
        fileMtime: Long?,
        copied: LinkedFiles.Copied? = null,
    ): Fetched {
        // An absent hash is stored as an empty string; the linked path, size and time are set only
        // for linked copies.
        catalog.record(
            SyncCatalog.Entry(
                fileId = want.fileId,
                documentId = want.documentId,
                filehash = filehash.orEmpty(),
                title = want.title,
                groupId = want.groupId,
                source = source,
                mtime = fileMtime,
                linkedPath = copied?.path,
                linkedSize = copied?.stat?.size,
                linkedMtime = copied?.stat?.mtimeMs,
            ),
        )
        return Fetched(target, want.fileId, filehash, want.groupId, source)
    }
}
