/*
 * Opens a cross-paper hit's cached paper at the hit's page, then runs onOpened.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.workspace.Workspace

private class OpenHitAction(
    private val workspace: Workspace,
    private val hit: CrossPaperIndex.Hit,
    private val onOpened: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // copy changes only initialPage and keeps the other open settings.
        workspace.openCached(hit.paper.openPaper.copy(initialPage = hit.pageIndex))
        onOpened()
    }
}
