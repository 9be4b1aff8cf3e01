package com.bradania.desktop.workspace

import android.util.Log
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.billing.LocalPdfAllowance
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.mayOpen
import com.bradania.zotero.billing.requireLocalPdf
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Opens a local PDF: admit it, read it, place it, then offer the add-PDF hint.
internal class WorkspaceOpenLocal(
  private val pdfsTogether: Int,
  private val workspace: Workspace,
  private val source: File,
  private val via: Analytics.OpenVia,
) {

  suspend fun run() {
    // With at most one PDF open together, the allowance check runs against this file; otherwise
    // the paywall must admit the local-PDF open.
    val gate = if (pdfsTogether <= 1) LocalPdfAllowance.mayOpen(workspace.context, source) else Paywall.requireLocalPdf(LocalPdfAllowance.Way.OPEN)
    // A refused gate returns before any loading state is set, so nothing needs clearing.
    if (!gate) return
    val displayName = source.name
    // Show the fetching state, titled from the file name, while the file is read.
    workspace.loading = Workspace.Loading.Fetching(displayName, source.nameWithoutExtension, workspace.focused)
    try {
      // Reading and parsing the file run on the IO dispatcher; placement happens back here.
      val open = withContext(Dispatchers.IO) { workspace.openLocalPaper(source) }
      // Placement runs before loading is cleared, so the fetching state stays until the paper is
      // placed.
      workspace.place(workspace.targetSide(open.documentId, beside = false), open, via)
      workspace.loading = null
      // Only a signed-in user is offered the add-PDF hint.
      if (AccountStore.activeId != null) HintCenter.offer(HintId.ADD_PDF)
    } catch (cause: CancellationException) {
      // Cancellation is rethrown so the caller's scope stops instead of showing a failure.
      throw cause
    } catch (cause: Exception) {
      Log.w("BradaniaWorkspace", "local open failed: ${cause::class.simpleName}")
      Analytics.paperOpenFailed(Analytics.classify(cause).wire, via, source.absolutePath, Analytics.OpenFailureCause.LOCAL)
      // The retry repeats the whole open with the same count, so the gate runs again.
      workspace.loading = Workspace.Loading.Failed(displayName, Analytics.classify(cause), Workspace.OpenFailure.OTHER, retry = { workspace.openLocal(source, via, pdfsTogether) })
    }
  }
}
