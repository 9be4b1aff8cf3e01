package com.bradania.desktop

import com.bradania.desktop.ai.DesktopPaperCardAuto
import com.bradania.desktop.workspace.Workspace

/**
 * Runs [DesktopPaperCardAuto] with a condition that holds while either pane shows a paper
 * that isn't a Companion.
 */
internal suspend fun runPaperCardAutoForCompanion(workspace: Workspace) {
    // The condition is a lambda, so it reads the current panes each time it is checked.
    DesktopPaperCardAuto.run {
        // Empty panes are dropped, so with both empty the condition is false.
        listOfNotNull(workspace.left, workspace.right).any { !it.isCompanion }
    }
}
