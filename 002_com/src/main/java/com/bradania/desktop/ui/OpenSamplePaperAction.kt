package com.bradania.desktop.ui

import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.workspace.Workspace

import kotlinx.coroutines.CoroutineScope

// Opens the sample paper into the workspace from the shelf.
private class OpenSamplePaperAction(
    private val workspace: Workspace,
    private val shelf: LocalShelf,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; the open runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) { openSamplePaper(workspace, shelf) }
}
