package com.bradania.desktop.ui

import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics

internal class OpenRowAction(
    private val row: CrossPaperNoteRow,
    private val workspace: Workspace,
    private val onOpened: () -> Unit,
    private val byId: Map<String, MendeleyClient.RemoteDocument>,
    private val groupId: String?,
) : () -> Unit {

    override fun invoke() {
        // A Mendeley row whose document is absent from byId opens nothing and skips onOpened, so
        // the caller's follow-up never runs.
        when (row) {
            is CrossPaperNoteRow.Mendeley -> byId[row.row.documentId]?.let { document ->
                workspace.open(
                    document,
                    groupId,
                    false,
                    target = row.target,
                    via = Analytics.OpenVia.CROSS_PAPER,
                )
                onOpened()
            }
            is CrossPaperNoteRow.Local -> {
                // Local rows open the cached copy at the highlight's page, without needing a
                // remote document.
                val hit = row.note
                workspace.openCached(
                    hit.paper.openPaper.copy(initialPage = hit.highlight.pageIndex),
                )
                onOpened()
            }
        }
    }

}
