/*
 * Runs openSamplePaper against the workspace and shelf as a suspend action, and drops the pending
 * open request whenever the sample was not opened.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.reader.NextOpenRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class OpenSampleAction(
    private val workspace: Workspace,
    private val shelf: LocalShelf,
    private val request: NextOpenRequest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val opened = try {
            openSamplePaper(
                workspace,
                shelf,
                false,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // This is reached on a false result and also after a caught exception.
        if (!opened) request.drop()
    }
}
