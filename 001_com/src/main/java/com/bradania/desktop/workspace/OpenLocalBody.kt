package com.bradania.desktop.workspace

import android.util.Log
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.billing.LocalPdfAllowance
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.billing.mayOpen
import com.bradania.mendeley.billing.requireLocalPdf
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open a PDF straight from disk. When [add] says more than one PDF is
 * opened together the paywall decides; otherwise the local allowance
 * decides for [pdf].
 *
 * [title] labels the tab while the paper loads. A failed open leaves a
 * retry behind that runs the same open again.
 */
suspend fun Workspace.openLocalBody(
    pdf: File,
    add: Int,
    title: String?,
    route: Analytics.OpenVia,
) {
    // A single PDF is checked against the local allowance for that file; two or more go through
    // the paywall's local-PDF gate instead.
    val opened = if (add <= 1) LocalPdfAllowance.mayOpen(context, pdf)
                 else Paywall.requireLocalPdf(LocalPdfAllowance.Way.OPEN)
    // A refused open returns before any loading state is set, so the tab never shows a spinner.
    if (!opened) return
    val name = pdf.name
    loading = Workspace.Loading.Fetching(name, title ?: pdf.nameWithoutExtension, focused)
    try {
        // The paper is built off the main thread; placing it and clearing loading happen back on
        // the caller's context.
        val paper = withContext(Dispatchers.IO) { createLocalPaper(pdf, title ?: pdf.nameWithoutExtension) }
        place(targetSide(paper.documentId, false), paper, route)
        loading = null

        // Signed-in readers are offered the add-PDF hint.
        if (AccountStore.activeId != null) {
            HintCenter.offer(HintId.ADD_PDF)
        }
    } catch (c: CancellationException) {
        // Cancellation is rethrown so a cancelled open is not reported or offered a retry as a
        // failure.
        throw c
    } catch (e: Exception) {
        Log.w("BradaniaWorkspace", "local open failed: ${e::class.simpleName}")
        Analytics.paperOpenFailed(Analytics.classify(e).wire, route, pdf.absolutePath)
        // The retry runs the same open again with the same file, route, title and count, so the
        // allowance check runs again too.
        loading = Workspace.Loading.Failed(name, Analytics.classify(e), Workspace.OpenFailure.OTHER) {
            openLocal(pdf, route, title ?: pdf.nameWithoutExtension, add)
        }
    }
}
