package com.bradania.desktop.workspace

import android.util.Log

import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.billing.FirstPaperAllowance
import com.bradania.zotero.library.PaperFetch
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.zotero.ZoteroClient

import java.util.concurrent.CancellationException

/**
 * Open an already-chosen [doc]: fetch its PDF, then place it on [side].
 *
 * Cancellation propagates; any other failure is reported and lands a failed
 * [Workspace.Loading] row carrying [retry].
 */
@Suppress("LongParameterList", "LongMethod")
internal suspend fun openDocument(
    client: ZoteroClient,
    workspace: Workspace,
    doc: ZoteroClient.RemoteDocument,
    groupId: String?,
    freeFirst: Boolean,
    target: ReaderTarget?,
    showCard: Boolean,
    side: Workspace.Side,
    via: Analytics.OpenVia,
    onOpened: (String) -> Unit,
    cached: Boolean,
    retry: () -> Unit,
) {
    try {
        // Fall back to the document's own group when the caller has none.
        val fetched = PdfDownloads.fetch(client, workspace.context, doc, groupId ?: doc.groupId)
        // Record usage only once the fetch succeeded.
        if (freeFirst) FirstPaperAllowance.noteFetched(workspace.context, doc.id)
        // Each placement takes a fresh value from the shared counter, so reopening the same
        // document still yields a distinct openSeq.
        workspace.place(
            side,
            OpenPaper(
                documentId = doc.id,
                title = doc.title,
                file = fetched.file,
                fileId = fetched.fileId,
                filehash = fetched.filehash,
                groupId = fetched.groupId,
                openToPage = target?.page,
                initialTarget = target,
                // The locally known metadata behind the focus card.
                metadata =
                    PaperMetadata(
                        authors = doc.authorNames.ifEmpty { doc.authors.split(", ").filter { it.isNotBlank() } },
                        year = doc.year,
                        publication = doc.source,
                        doi = doc.doi,
                        arxiv = doc.arxiv,
                        displayAuthors = doc.authors.split(", ").filter { it.isNotBlank() },
                    ),
                openSeq = Workspace.serials.incrementAndGet(),
                showCard = showCard,
            ),
            via,
        )
        // The loading row is cleared only after the paper is placed, so a failure inside place
        // still ends in the failed row from the catch.
        workspace.setLoading(null)
        // The callback runs last, only after placing and clearing succeeded, so it never fires for
        // an open that then fails.
        onOpened(doc.id)
    } catch (e: CancellationException) {
        // Cancellation propagates so a cancelled open is never reported as a failure.
        throw e
    } catch (e: Exception) {
        // Log the exception CLASS only, never its message.
        Log.w("BradaniaWorkspace", "open failed: ${e::class.simpleName}")
        // The failure kind decides the reported reason: NO_PDF always reports "not_found",
        // whatever the fetch outcome says.
        val kind = Workspace.classify(e)
        val reason =
            if (kind == Workspace.OpenFailure.NO_PDF) {
                "not_found"
            } else {
                // Any failure that is neither a cancellation nor a missing PDF takes the fetch
                // outcome's reason first, and the generic analytics classification only when that
                // gives null.
                PaperFetch.failureReason(PaperFetch.outcomeOf(e))
                    ?: Analytics.classify(e).wire
            }
        // A cached open skips the download-failure event, since no download was attempted, but
        // still reports the open failure below.
        if (!cached) Analytics.downloadFailed(reason = reason, staged = false)
        Analytics.paperOpenFailed(reason, via, doc.id)
        workspace.setLoading(
            workspace.failed(doc, Analytics.classify(e), kind, client.userId, e, retry) as Workspace.Loading,
        )
    }
}
