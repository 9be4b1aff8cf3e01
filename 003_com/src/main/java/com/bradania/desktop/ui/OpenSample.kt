/*
 * Suspending wrapper that forwards the workspace and shelf to openSamplePaper unchanged.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.workspace.Workspace

internal suspend fun openSample(workspace: Workspace, shelf: LocalShelf) {
    openSamplePaper(workspace, shelf)
}
