/*
 * Opens a PDF from local storage once a billing check passes. makeLocalPaper builds the paper off
 * the main thread, and place puts it on a workspace side. Meanwhile the loading state goes from
 * Fetching either to null or to Failed, whose retry calls openLocal.
 */
package com.bradania.desktop.workspace

import android.util.Log

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.billing.LocalPdfAllowance
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.billing.mayOpen
import com.bradania.mendeley.billing.requireLocalImport
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Workspace.openLocalFile(
    source: File,
    via: Analytics.OpenVia,
    label: String,
    urisInBatch: Int,
) {
    // A single PDF is checked against the local-PDF allowance; a batch
    // needs local import.
    val permitted = if (urisInBatch <= 1) {
        LocalPdfAllowance.mayOpen(context, source)
    } else {
        Paywall.requireLocalImport()
    }
    // A denied check returns before loading is set, so neither Fetching nor Failed appears.
    if (!permitted) return
    loading = Workspace.Loading.Fetching(source.name, label, focused)
    try {
        // Hashing and copying the file read and write disk, so they run on the IO dispatcher.
        val paper = withContext(Dispatchers.IO) {
            makeLocalPaper(source, label)
        }
        place(targetSide(paper.documentId, false), paper, via)
        loading = null
        if (AccountStore.activeId != null) HintCenter.offer(HintId.ADD_PDF)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("BradaniaWorkspace", "local open failed: ${e::class.simpleName}")
        Analytics.paperOpenFailed(Analytics.classify(e).wire, via, source.absolutePath)
        // Local opens always report the failure kind OTHER, whereas remote opens classify it.
        loading = Workspace.Loading.Failed(
                title = source.name,
                reason = Analytics.classify(e),
                kind = Workspace.OpenFailure.OTHER,
                retry = { openLocal(source, via, label, urisInBatch) },
            )
    }
}
