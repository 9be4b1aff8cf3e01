/*
 * Opens the sample paper for a trial, dropping the pending open request if opening fails or
 * throws.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.reader.NextOpenRequest

import java.util.concurrent.CancellationException

private class OpenSampleForTrialAction(
    private val workspace: Workspace,
    private val shelf: LocalShelf,
    private val request: NextOpenRequest,
) {
    suspend operator fun invoke() {
        val opened = try {
            openSamplePaper(workspace, shelf, false)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            false
        }
        if (!opened) request.drop()
    }
}
