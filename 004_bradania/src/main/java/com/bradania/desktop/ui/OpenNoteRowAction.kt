package com.bradania.desktop.ui

import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient

/** Opens a row's paper: a local note at its page, or a Zotero annotation at its target when its
 *  document is known. */
private class OpenNoteRowAction(
    private val row: CrossPaperNoteRow,
    private val workspace: Workspace,
    private val onOpened: () -> Unit,
    private val byFile: Map<String, ZoteroClient.RemoteDocument>,
    private val groupId: String,
) : () -> Unit {
    override fun invoke() {
        when (row) {
            is CrossPaperNoteRow.Local ->
                workspace.openCached(row.note.paper.openPaper.copy(initialPage = row.note.highlight.pageIndex))

            is CrossPaperNoteRow.Zotero -> {
                // A Zotero row whose file has no known document opens nothing, and onOpened is
                // skipped too.
                val remote = byFile[row.row.fileId] ?: return
                workspace.open(remote, groupId, false, target = row.target, via = Analytics.OpenVia.CROSS_PAPER)
            }
        }
        // Reached only after a paper was opened, so the caller's follow-up never runs on a no-op.
        onOpened()
    }
}
