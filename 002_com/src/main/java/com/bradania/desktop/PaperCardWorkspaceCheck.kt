package com.bradania.desktop

import com.bradania.desktop.ai.DesktopPaperCardAuto
import com.bradania.desktop.workspace.Workspace

/**
 * Runs the paper-card check with a predicate that holds while a non-companion
 * paper is open in either pane.
 */
internal suspend fun runPaperCardWorkspaceCheck(workspace: Workspace) {
    DesktopPaperCardAuto.run {
        // Empty panes are skipped, so with both panes empty the predicate is false.
        listOfNotNull(workspace.left, workspace.right).any { !it.isCompanion }
    }
}
