/*
 * Wraps local highlights and Mendeley annotations behind one interface, so a cross-paper note list
 * can key, sort and open either kind alike. Local rows read every field from the wrapped note's
 * paper and highlight. Mendeley rows take their title from the caller and everything else from the
 * annotation row. byPaper orders a mixed list by title, ignoring case, then document id, then
 * page.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.mendeley.mendeley.MendeleyAnnotationRow

/**
 * One cross-paper note row: a local annotation or a Mendeley
 * annotation, in one sortable shape.
 */
sealed interface CrossPaperNoteRow {
    /**
     * The "note-" and "mendeley-" prefixes keep the two kinds' keys apart even when ids match.
     */
    val key: String
    val title: String
    val documentId: String
    val pageIndex: Int
    val kind: String
    val colorArgb: Int

    data class Local(val note: CrossPaperIndex.Note) : CrossPaperNoteRow {
        override val key: String get() = "note-${note.paper.openPaper.file.path}-${note.highlight.id}"
        override val title: String get() = note.paper.title
        override val documentId: String get() = note.paper.openPaper.documentId
        override val pageIndex: Int get() = note.highlight.pageIndex
        override val kind: String get() = note.highlight.kind
        override val colorArgb: Int get() = note.highlight.colorArgb
    }

    data class Mendeley(val row: MendeleyAnnotationRow, override val title: String) : CrossPaperNoteRow {
        override val key: String get() = "mendeley-${row.id}"
        override val documentId: String get() = row.documentId
        // Mendeley page numbers start at 1; clamp to a valid zero-based index.
        override val pageIndex: Int get() = (row.page - 1).coerceAtLeast(0)
        override val kind: String get() = row.kind
        override val colorArgb: Int get() = row.colorArgb
        /**
         * Builds a PDF-mode target at the clamped page and passes the annotation id as the last
         * argument, so page 0 or 1 both open index 0.
         */
        internal val target: ReaderTarget
            get() = ReaderTarget(
                pageIndex,
                NoteSource.Mode.PDF,
                null,
                null,
                null,
                null,
                row.id,
            )
    }

    companion object {
        /**
         * Returns a new list, and sortedWith is stable, so rows tied on all three keys keep their
         * input order.
         */
        fun byPaper(rows: List<CrossPaperNoteRow>): List<CrossPaperNoteRow> =
            rows.sortedWith(
                compareBy<CrossPaperNoteRow, String>(String.CASE_INSENSITIVE_ORDER) { it.title }
                    .thenBy { it.documentId }
                    .thenBy { it.pageIndex },
            )
    }
}
