package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Removes server-side leftovers of a PDF add that [PendingAddStore] recorded:
 * the item itself, its uploaded cache copy and, for WebDAV, the uploaded
 * file. The record is cleared once this succeeds; on failure it is kept and
 * the outcome is reported to analytics under the [Trigger]'s wire name.
 */
object PendingAddCleanup {
    /**
     * The wire names go into analytics as they are, so renaming them splits the reported data.
     */
    enum class Trigger(val wire: String) { LAUNCH("launch"), FAILURE("failure") }

    /**
     * [pending] defaults to the record stored for the user; without one there
     * is nothing to do.
     */
    suspend fun run(
        client: ZoteroClient,
        context: Context,
        trigger: Trigger,
        pending: PendingAddStore.Pending? =
            PendingAddStore(context, client.userId).pending,
    ) {
        val p = pending ?: return
        // Cleanup runs to the end even if the caller is cancelled, so a cancelled scope cannot
        // leave the item half-deleted.
        withContext(NonCancellable) {
            val store = PendingAddStore(context, client.userId)
            try {
                client.deleteItemPermanently(p.id, p.groupId)
                p.fileId?.let { PdfDownloads.discardUploaded(client, context, it) }
                if (p.isWebDav) {
                    p.attachmentKey?.let {
                        WebDavAccounts.removeUploaded(context, client.userId, it)
                    }
                }
                // The record is cleared only after every delete succeeds; an earlier throw keeps
                // it for the next trigger.
                store.clear(p.id)
                Analytics.pdfAddOrphanCleanup(trigger.wire, "deleted")
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not reported as a failed cleanup.
                throw e
            } catch (_: Exception) {
                // Record survives for the next attempt.
                Analytics.pdfAddOrphanCleanup(trigger.wire, "failed")
            }
        }
    }
}
