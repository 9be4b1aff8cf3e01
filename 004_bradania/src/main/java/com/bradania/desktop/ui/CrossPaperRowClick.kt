/*
 * Opens the paper behind a clicked cross-paper note row, then calls onOpened. A Zotero row is
 * looked up by file id in byFile and opened through the workspace with the row's own target. A
 * local row tries the same lookup with a PDF-mode target at its page index. Failing that, it opens
 * the cached paper copy with initialPage set.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient

/** Opens a cross-paper row's paper at its page: a Zotero row through its document, a local one from its cached copy. */
internal class CrossPaperRowClick(
    private val row: CrossPaperNoteRow,
    private val workspace: Workspace,
    private val onOpened: () -> Unit,
    private val byFile: Map<String, ZoteroClient.RemoteDocument>?,
    private val groupId: String?,
) : () -> Unit {
    override fun invoke() {
        when (row) {
            // A Zotero row whose document is not known opens nothing.
            is CrossPaperNoteRow.Zotero -> byFile?.get(row.fileId)?.let { doc ->
                workspace.open(doc, groupId, false, target = row.target, via = Analytics.OpenVia.CROSS_PAPER)
                onOpened()
            }
            // A library paper opens through its document, as from the Library, so it keeps its
            // metadata (the index copy has none).
            is CrossPaperNoteRow.Local -> {
                // Only the page index and PDF mode are set, and the remaining four target fields
                // stay null.
                val page = ReaderTarget(row.pageIndex, NoteSource.Mode.PDF, null, null, null, null)
                byFile?.get(row.fileId)?.let { workspace.open(it, groupId, false, target = page, via = Analytics.OpenVia.CROSS_PAPER) }
                    ?: workspace.openCached(row.note.paper.openPaper.copy(initialPage = row.pageIndex))
                // A local row always reaches onOpened, whichever path opened it, while a Zotero
                // row reaches it only when its document was found.
                onOpened()
            }
        }
    }
}
