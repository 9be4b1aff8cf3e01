package com.bradania.desktop.ui

import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.ReaderTarget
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
                // A library paper opens through its document, as from the Library, so it keeps its
                // metadata (the index copy has none); other local rows open the cached copy at the
                // highlight's page, without needing a remote document.
                val hit = row.note
                val page = ReaderTarget(hit.highlight.pageIndex, NoteSource.Mode.PDF, null, null, null, null)
                byId[row.documentId]?.let { workspace.open(it, groupId, false, target = page, via = Analytics.OpenVia.CROSS_PAPER) }
                    ?: workspace.openCached(
                        hit.paper.openPaper.copy(initialPage = hit.highlight.pageIndex),
                    )
                onOpened()
            }
        }
    }

}
