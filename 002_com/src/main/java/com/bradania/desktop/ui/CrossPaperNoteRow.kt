/*
 * Gives local highlight notes and Zotero annotation hits one row shape, each property recomputed
 * from the wrapped value on every read, so a mixed list can be keyed, sorted and opened alike.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.zotero.ZoteroAnnotationRow

import kotlin.ranges.coerceAtLeast

// One row of the cross-paper notes list: either a local highlight
// note from the CrossPaperIndex, or a Zotero PDF annotation hit.
sealed interface CrossPaperNoteRow {
    val key: String
    val title: String
    val fileId: String
    val pageIndex: Int
    val kind: String
    val colorArgb: Int

    data class Local(val note: CrossPaperIndex.Note) : CrossPaperNoteRow {
        /**
         * The key joins the paper's file path with the highlight id, so equal highlight ids in
         * different papers stay distinct.
         */
        override val key get() = "note-${note.paper.openPaper.file.path}-${note.highlight.id}"
        override val title get() = note.paper.title
        override val fileId get() = note.paper.openPaper.fileId
        override val pageIndex get() = note.highlight.pageIndex
        override val kind get() = note.highlight.kind
        override val colorArgb get() = note.highlight.colorArgb
    }

    data class Zotero(val row: ZoteroAnnotationRow, override val title: String) : CrossPaperNoteRow {
        override val key get() = "zotero-${row.key}"
        override val fileId get() = row.fileId
        /**
         * Zotero pages count from one while pageIndex counts from zero, so page 1 maps to 0, and
         * page 0 or below is clamped to 0.
         */
        override val pageIndex get() = (row.page - 1).coerceAtLeast(0)
        override val kind get() = row.kind
        override val colorArgb get() = row.colorArgb
        val target get() = ReaderTarget(pageIndex, NoteSource.Mode.PDF, null, null, null, null, row.key)
    }

    companion object {
        /**
         * Sorts by fileId ignoring case, then by title, then by key as the final tie-break;
         * fileIds "b" and "A" put "A" first.
         */
        fun byPaper(rows: List<CrossPaperNoteRow>): List<CrossPaperNoteRow> = rows.sortedWith(
            compareBy<CrossPaperNoteRow, String>(String.CASE_INSENSITIVE_ORDER) { it.fileId }
                .thenBy { it.title }
                .thenBy { it.key },
        )
    }
}
