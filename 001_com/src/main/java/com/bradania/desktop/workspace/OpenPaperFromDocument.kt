/*
 * Downloads a remote document's PDF and places it on the requested workspace side as an open
 * paper, driving the `loading` state that the workspace exposes. On success it builds the paper
 * and its metadata, places it, clears `loading` and reports the document id through `onOpened`.
 * Cancellation is rethrown. Web-snapshot failures either end in the browser or leave a retry card.
 * Other failures may fall back to the article page, or else are logged to analytics and leave a
 * failure card. Every failure path that does not rethrow calls `dropAsks` for the document.
 */
package com.bradania.desktop.workspace

import android.util.Log
import com.bradania.desktop.library.DesktopWebPage
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.mendeley.billing.FreePapers
import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.onboarding.FirstStepsChecklist
import com.bradania.mendeley.sync.PdfDownloads
import com.bradania.mendeley.websnapshot.WebSnapshotPdf
import java.util.concurrent.CancellationException

internal suspend fun Workspace.openPaperFromDocument(
    client: MendeleyClient,
    doc: MendeleyClient.RemoteDocument,
    groupId: String?,
    byFrame: Boolean,
    cached: Boolean,
    target: ReaderTarget?,
    showCard: Boolean,
    side: Workspace.Side,
    via: Analytics.OpenVia,
    onOpened: (String) -> Unit,
    page: PaperWebPage.Address?,
    beside: Boolean,
) {
    try {
        // The callback passed to fetch switches `loading` to a fetching state, flagged as
        // converting, for this document and side.
        val fetched = PdfDownloads.fetch(client, context, doc.id, doc.title, groupId) {
            loading = Workspace.Loading.Fetching(doc.id, doc.title, side, converting = true)
        }
        // For frame opens, the fetched file is claimed by its file id and by keys derived from its
        // hash.
        if (byFrame) FreePapers.claim(fetched.fileId, FreePapers.keys(null, fetched.filehash))
        if (!cached) FirstStepsChecklist.notePdfsDone()
        // Without structured author names, fall back to splitting the display string.
        val authors = doc.authorNames.ifEmpty { doc.authors.split(", ").filter { fullName -> fullName.isNotBlank() } }
        val paperMetadata = PaperMetadata(
            authors = authors,
            year = doc.year,
            source = doc.source,
            doi = doc.doi,
            arxiv = doc.arxiv,
            displayAuthors = doc.authors.split(", ").filter { displayAuthor -> displayAuthor.isNotBlank() },
            citationKey = doc.citationKey,
        )
        val openedPaper = OpenPaper(
            documentId = doc.id,
            title = doc.title,
            file = fetched.file,
            fileId = fetched.fileId,
            filehash = fetched.filehash,
            groupId = fetched.groupId,
            initialPage = target?.page,
            initialTarget = target,
            metadata = paperMetadata,
            openSerial = Workspace.serials.incrementAndGet(),
            showCard = showCard,
        )
        place(side, openedPaper, via)
        loading = null
        onOpened(doc.id)
    } catch (fetchError: CancellationException) {
        // Cancellation must propagate so the coroutine stops, rather than being caught below and
        // shown as a failure card.
        throw fetchError
    } catch (failed: WebSnapshotPdf.Failed) {
        // Snapshot failures are always reported with the UNKNOWN reason, whichever branch follows.
        Analytics.paperOpenFailed(Analytics.FailureReason.UNKNOWN.wire, via, doc.id)
        if (failed.openedInBrowser) {
            // The page went to the browser instead, so no failure card is shown.
            loading = null
            webPageInBrowser = true
        } else {
            // The page never opened, so this one does warrant the card.
            loading = Workspace.Loading.Failed(
                doc.title, Analytics.FailureReason.UNKNOWN, Workspace.OpenFailure.WEB_PAGE,
            ) { open(doc, groupId, beside, onOpened, side, target, via, showCard) }
        }
        dropAsks(doc.id)
    } catch (e: Exception) {
        Log.w("BradaniaWorkspace", "open failed: ${e::class.simpleName}")
        // An article with no PDF: open its page instead.
        if (page != null && PaperWebPage.isNoFile(e) && DesktopWebPage.open(page, PaperWebPage.Trigger.TAP)) {
            loading = null
            dropAsks(doc.id)
            return
        }
        // A missing PDF is reported as "not_found". Any other error uses the wire name from the
        // analytics classification.
        val reason = if (Workspace.classify(e) == Workspace.OpenFailure.NO_PDF) "not_found"
            else Analytics.classify(e).wire
        // Download failures are counted only for non-cached opens. The open failure is counted
        // either way.
        if (!cached) Analytics.downloadFailed(reason, bulk = false)
        Analytics.paperOpenFailed(reason, via, doc.id)
        // Retrying calls `open` again with the same document, side, target and callbacks.
        loading = Workspace.Loading.Failed(doc.title, Analytics.classify(e), Workspace.classify(e)) {
            open(doc, groupId, beside, onOpened, side, target, via, showCard)
        }
        dropAsks(doc.id)
    }
}
