package com.bradania.desktop

import com.bradania.desktop.ai.DesktopPaperCardAuto
import com.bradania.desktop.workspace.Workspace

/**
 * Runs automatic PaperCard detection, gated on whether any open paper in the
 * workspace is not a companion.
 */
suspend fun checkOpenPaperCompanion(workspace: Workspace) {
    // The lambda returns false when both sides are empty or every open paper is a companion.
    DesktopPaperCardAuto.run {
        listOfNotNull(workspace.left, workspace.right).any { !it.isCompanion }
    }
}
