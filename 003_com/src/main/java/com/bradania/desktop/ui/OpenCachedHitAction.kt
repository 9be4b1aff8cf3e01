/*
 * A callback that opens a hit's cached paper at the hit's page and then calls onOpened.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.workspace.Workspace

internal class OpenCachedHitAction(
    private val workspace: Workspace,
    private val hit: CrossPaperIndex.Hit,
    private val onOpened: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        val paper = hit.paper
        workspace.openCached(paper.openPaper.copy(initialPage = hit.pageIndex))
        // onOpened runs only after openCached returns normally.
        onOpened()
    }

}
