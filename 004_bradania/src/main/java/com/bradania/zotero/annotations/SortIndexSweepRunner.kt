package com.bradania.zotero.annotations

import android.content.Context

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * A one-shot sweep that repairs `sortIndex` values on annotations, deriving them from the
 * page heights of the attachment where a cached PDF is available ([ZoteroSortIndex]).
 *
 * It runs once per signed-in user (the [SortIndexSweepStore] marker), one run at a time,
 * and touches only PDFs already on disk (see [SortIndexSweepRunner.ClientLibrary.heights]).
 */
object SortIndexSweepRunner {

    private val running = Mutex()

    /**
     * Run the sweep if it is not already done for this account, once at a time. Any
     * failure other than cancellation is logged.
     */
    suspend fun runIfNeeded(context: Context, client: ZoteroClient) {
        // userId is needed for the per-user marker and catalog, so a signed-out client does
        // nothing.
        if (!client.isSignedIn) return
        val app = context.applicationContext
        val state = SortIndexSweepStore(app, client.userId)
        // A recorded done version means this account was already swept; no lock is taken for it.
        if (state.doneVersion() != null) return
        // tryLock rather than lock: a second caller returns at once instead of queueing behind a
        // sweep that will mark the account done.
        if (!running.tryLock()) return
        try {
            val result = SortIndexSweep(
                userId = client.userId,
                library = ClientLibrary(client),
                state = state,
                appVersion = 1,
                pause = { delay((it * 1000).toLong()) },
            ).run(scopes(app, client))
            report(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagnosticLog.recordFailure(
                "annotations",
                "sort-index sweep failed",
                e::class.java.simpleName,
            )
        } finally {
            // The lock was taken by tryLock above, so unlock here only runs when this call holds
            // it.
            running.unlock()
        }
    }

    private fun report(result: SortIndexSweep.Result) {
        // An already-done result records nothing, so repeat calls leave no log noise.
        if (result.outcome == SortIndexSweep.Outcome.ALREADY_DONE) return
        DiagnosticLog.record(
            "annotations",
            "sort-index sweep ${result.outcome.name.lowercase(Locale.ROOT)} · fixed ${result.fixed}",
        )
        // Only results flagged as worth signalling reach analytics.
        if (!result.signal) return
        val completed = result.outcome == SortIndexSweep.Outcome.COMPLETED
        Analytics.sortIndexSwept(result.fixed, completed)
    }

    /** The account's own library plus each group it can reach (empty before first sync). */
    private fun scopes(context: Context, client: ZoteroClient): List<SortIndexSweep.Scope> {
        // A failing catalog read must not fail the own-library sweep: treat it as no groups.
        val groups = runCatching {
            // Several catalog entries may share a group, and entries without a group are dropped;
            // sorting gives a stable scope order across runs.
            SyncCatalog(context, client.userId).entries().mapNotNull { it.groupId }
                .distinct().sorted()
        }.getOrDefault(emptyList())
        // The own library (groupId null) always comes first, even when there are no groups.
        return listOf(SortIndexSweep.Scope(groupId = null)) +
            groups.map { SortIndexSweep.Scope(groupId = it) }
    }

    /**
     * The real library over a signed-in [client]. [heights] opens the attachment's on-disk
     * PDF if and only if it is already cached — nothing is downloaded for a sweep.
     */
    internal class ClientLibrary(private val client: ZoteroClient) : SortIndexSweep.Library {

        private var openKey: String? = null
        private var open: PdfPageHeights? = null

        override suspend fun page(
            scope: SortIndexSweep.Scope,
            start: Int,
            limit: Int,
        ): SortIndexSweep.Page {
            val page = client.annotationPage(scope.groupId, start = start, limit = limit)
            return SortIndexSweep.Page(
                items = page.items.map {
                    SortIndexSweep.Listed(SortIndexRepair.Item(it.key, it.version, it.data), it.parentItem, it.createdByUserId)
                },
                total = page.total,
            )
        }

        override suspend fun heights(scope: SortIndexSweep.Scope, attachmentKey: String?): ZoteroSortIndex.PageHeights {
            if (attachmentKey == null) return ZoteroSortIndex.PageHeights.NONE
            // A repeat request for the same attachment reuses the open heights; a key remembered
            // as missing has no open heights and yields NONE without touching the disk again.
            if (attachmentKey == openKey) return open ?: ZoteroSortIndex.PageHeights.NONE
            // Only one PDF is held open at a time, so switching attachments releases the previous
            // one first.
            close()
            val pdf = client.cachedFilePath(attachmentKey)
            if (!pdf.isFile) {
                // Remember the missing file so repeated lookups for it skip the disk check.
                openKey = attachmentKey
                return ZoteroSortIndex.PageHeights.NONE
            }
            val heights = PdfPageHeights.of(pdf)
            openKey = attachmentKey
            open = heights
            return heights
        }

        override fun writer(scope: SortIndexSweep.Scope): SortIndexRepair.Writer = object : SortIndexRepair.Writer {
            override suspend fun patch(key: String, index: String, version: Int) {
                // The item version is sent with the patch so the write targets the version that
                // was read.
                client.patchItem(key, JSONObject().put("annotationSortIndex", index), version, scope.groupId)
            }

            override suspend fun reread(key: String): SortIndexRepair.Item? = try {
                val current = client.fetchItem(key, scope.groupId)
                SortIndexRepair.Item(current.key, current.version, current.data)
            } catch (_: ZoteroNotFoundException) {
                null
            }
        }

        override fun close() {
            // A failing close is ignored so the fields below are still reset.
            open?.let { runCatching { it.close() } }
            open = null
            openKey = null
        }
    }
}
