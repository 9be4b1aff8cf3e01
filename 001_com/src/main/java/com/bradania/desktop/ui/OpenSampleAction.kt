/*
 * Wraps opening the sample paper into a suspending callable bound to one workspace and local
 * shelf.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.workspace.Workspace

private class OpenSampleAction(
    private val workspace: Workspace,
    private val shelf: LocalShelf,
) {
    suspend operator fun invoke() {
        openSamplePaper(workspace, shelf)
    }
}
