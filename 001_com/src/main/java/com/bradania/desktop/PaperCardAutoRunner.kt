package com.bradania.desktop

import com.bradania.desktop.ai.DesktopPaperCardAuto
import com.bradania.desktop.workspace.Workspace

/**
 * Runs the automatic paper-card loop, giving it a check for whether any open paper
 * in the workspace is not a companion.
 */
suspend fun runPaperCardAuto(workspace: Workspace) {
    // Missing sides are dropped first, so with both panes empty the check is false.
    DesktopPaperCardAuto.run { listOfNotNull(workspace.left, workspace.right).any { !it.isCompanion } }
}
