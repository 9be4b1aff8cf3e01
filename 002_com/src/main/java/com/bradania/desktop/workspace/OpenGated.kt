package com.bradania.desktop.workspace

import android.util.Log

import com.bradania.zotero.billing.FirstPaperAllowance
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.library.PaperFetch
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.zotero.ZoteroClient

import java.util.concurrent.CancellationException

/**
 * Fetches the PDF for [doc] and places it on [side]. On success the loading line is
 * cleared; on failure it is replaced by a failed line. [onSettled] runs on every path.
 */
internal suspend fun Workspace.openGated(
  client: ZoteroClient,
  doc: ZoteroClient.RemoteDocument,
  groupId: String?,
  freeFirst: Boolean,
  cached: Boolean,
  target: ReaderTarget?,
  showCard: Boolean,
  side: Workspace.Side,
  via: Analytics.OpenVia,
  onOpened: (String) -> Unit,
  retry: () -> Unit,
  onSettled: () -> Unit,
) {
  try {
    val fetched = PdfDownloads.fetch(client, context, doc, groupId ?: doc.groupId)
    // Record the fetch against the free first-paper allowance.
    if (freeFirst) FirstPaperAllowance.noteFetched(context, doc.id)
    if (!cached) FirstStepsChecklist.notePdfsDone()
    // Opens at the target's page when one is given.
    val p =
      OpenPaper(
        documentId = doc.id, title = doc.title, file = fetched.file,
        fileId = fetched.fileId, filehash = fetched.filehash, groupId = fetched.groupId,
        initialPage = target?.page, initialTarget = target,
        metadata = PaperMetadata(
          authors = doc.authorNames.ifEmpty { doc.authors.split(", ").filter { it.isNotBlank() } },
          year = doc.year, source = doc.source,
          doi = doc.doi, arxiv = doc.arxiv,
          displayAuthors = doc.authors.split(", ").filter { it.isNotBlank() },
        ),
        openSerial = Workspace.serials.incrementAndGet(), showCard = showCard,
      )
    place(side, p, via)
    // The loading line is cleared only after the paper is placed, so it never disappears before
    // the paper shows.
    loading = null
    onOpened(doc.id)
  } catch (e: CancellationException) {
    // Superseded: pass the cancellation on; the gate is still settled below.
    throw e
  } catch (e: Exception) {
    Log.w("BradaniaWorkspace", "open failed: ${e.javaClass.simpleName}")
    // The failure kind decides both the reported reason and the failed line, so it is computed
    // once here.
    val kind = Workspace.classify(e)
    // A missing PDF is always reported as "not_found"; otherwise the fetch outcome's reason is
    // used, falling back to the generic classification's wire value.
    val reason =
      if (kind == Workspace.OpenFailure.NO_PDF) "not_found"
      else PaperFetch.failureReason(PaperFetch.outcomeOf(e)) ?: Analytics.classify(e).wire
    // Download failures are reported only for uncached papers, since a cached open made no
    // download.
    if (!cached) {
      Analytics.downloadFailed(reason, false)
    }
    val failure =
      failed(
        doc = doc,
        reason = Analytics.classify(e),
        kind = kind,
        userId = client.getUserId(),
        error = e,
        retry = retry,
      )
    // The open failure is reported on every failure path, cached or not, after the failed line is
    // built so its cause can be included.
    Analytics.paperOpenFailed(reason, via, doc.id, OpenFailureWhereabouts.cause(failure))
    OpenRepairFirst.noteOpenFailed(doc.id, reason)
    // Replacing the loading line with the failed line keeps the retry action visible to the user.
    loading = failure
    dropAsks(doc.id)
  } finally {
    // Settle the gate on every path, or every later open waits behind this one.
    onSettled()
  }
}
