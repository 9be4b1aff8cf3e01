/*
 * Downloads a remote document's PDF, wraps it with the document's metadata in an OpenPaper and
 * places it on a workspace side. On success the workspace's loading state is cleared and onOpened
 * gets the document id. On failure the error is classified, reported to Analytics and stored in
 * loading as a Failed state whose retry calls open with the same arguments.
 */
package com.bradania.desktop.workspace

import android.util.Log

import com.bradania.desktop.reader.ReaderTarget
import com.bradania.mendeley.billing.FirstPaperAllowance
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.sync.PdfDownloads

import java.util.concurrent.CancellationException

internal suspend fun Workspace.openFetched(
    client: MendeleyClient,
    doc: MendeleyClient.RemoteDocument,
    groupId: String?,
    freeFirst: Boolean,
    deepLink: ReaderTarget?,
    showCard: Boolean,
    side: Workspace.Side?,
    via: Analytics.OpenVia,
    onOpened: (String) -> Unit,
    cached: Boolean,
    beside: Boolean,
) {
    try {
        val download = PdfDownloads.fetch(client, context, doc.id, doc.title, groupId)
        // Runs only after fetch returns, so a download that throws never notes the first-paper
        // allowance.
        if (freeFirst) FirstPaperAllowance.noteFetched(context, doc.id)
        val paper = OpenPaper(
            documentId = doc.id,
            title = doc.title,
            file = download.file,
            fileId = download.fileId,
            filehash = download.filehash,
            groupId = download.groupId,
            initialPage = deepLink?.page,
            initialTarget = deepLink,
            // Prefer the structured author list; fall back to splitting the
            // joined string when it is empty.
            metadata = PaperMetadata(
                authors = doc.authorNames.ifEmpty { doc.authors.split(", ").filter { it.isNotBlank() } },
                year = doc.year,
                source = doc.source,
                doi = doc.doi,
                arxiv = doc.arxiv,
            ),
            openSerial = Workspace.serials.incrementAndGet(),
            showCard = showCard,
        )
        // An explicit side wins; otherwise targetSide picks one from the document id and beside.
        place(side ?: targetSide(doc.id, beside), paper, via)
        loading = null
        onOpened(doc.id)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine is not reported as a failed open.
        throw e
    } catch (e: Exception) {
        Log.w("BradaniaWorkspace", "open failed: ${e::class.simpleName}")
        // A record without a PDF gets its own "not_found" reason instead of
        // the classified failure.
        val cause = if (Workspace.classify(e) == Workspace.OpenFailure.NO_PDF) {
            "not_found"
        } else {
            Analytics.classify(e).wire
        }
        // The download-failure event is skipped for cached opens, while paperOpenFailed is sent on
        // every failure.
        if (!cached) Analytics.downloadFailed(cause, false)
        Analytics.paperOpenFailed(cause, via, doc.id)
        loading = Workspace.Loading.Failed(
                title = doc.title,
                reason = Analytics.classify(e),
                kind = Workspace.classify(e),
                retry = {
                    open(doc, groupId, beside, onOpened, side, deepLink, via, showCard)
                },
            )
    }
}
