package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset

import com.bradania.zotero.annotations.StoredHighlight

/**
 * Links between markup annotations (highlights and underlines) and the notes
 * attached to them.
 */
object MarkupNotes {
    /** The annotation kinds that count as markup. */
    private val KINDS = setOf("highlight", "underline")

    /**
     * How far above an underline's bottom edge its anchor sits.
     */
    const val UNDERLINE_RISE = 1.5f

    /**
     * How far below the top of a tall mark its anchor sits.
     */
    const val AREA_DROP = 6f

    fun isMarkup(row: StoredHighlight): Boolean = row.kind in KINDS

    /** The page and point where the note of the earliest-page mark is anchored. */
    fun anchor(rows: List<StoredHighlight>): Pair<Int, Offset>? {
        // Among several marks on the same lowest page, minByOrNull keeps the first in list order.
        val mark = rows.filter(::isMarkup).minByOrNull { it.pageIndex } ?: return null
        val r = mark.pageRects.firstOrNull() ?: return null
        // PDF rects may come with either corner order, so edges are normalised; top is the larger
        // y in page space.
        val left = minOf(r.left, r.right)
        val top = maxOf(r.top, r.bottom)
        val bottom = minOf(r.top, r.bottom)
        val y = when {
            // Example: an underline with bottom 100 anchors at y 101.5.
            mark.kind == "underline" -> bottom + UNDERLINE_RISE
            // Tall rects anchor near their top, shorter ones at their middle.
            top - bottom > 24f -> top - AREA_DROP
            else -> (top + bottom) / 2f
        }
        return mark.pageIndex to Offset(left, y)
    }

    /** What the panel shows as the body: the comment for a mark, the text otherwise. */
    fun body(row: StoredHighlight): String? =
        if (isMarkup(row)) row.comment else row.text

    /**
     * A mark that carries a non-blank comment.
     */
    private fun hasNote(row: StoredHighlight): Boolean =
        isMarkup(row) && !row.comment.isNullOrBlank()

    /**
     * Each mark's attached note by id, the lowest page winning on duplicates.
     */
    fun notesByMarkup(highlights: List<StoredHighlight>): Map<String, StoredHighlight> {
        val byMark = LinkedHashMap<String, StoredHighlight>()
        for (row in highlights) {
            if (!hasNote(row)) continue
            val kept = byMark[row.id]
            // Strict less-than keeps the earlier row when pages tie.
            if (kept == null || row.pageIndex < kept.pageIndex) byMark[row.id] = row
        }
        return byMark
    }

    /**
     * Returns null when no row with this id is markup with a non-blank comment.
     */
    fun noteFor(markupId: String, highlights: List<StoredHighlight>): StoredHighlight? =
        highlights.filter { it.id == markupId && hasNote(it) }
            .minByOrNull { it.pageIndex }

    fun markupFor(noteId: String, highlights: List<StoredHighlight>): StoredHighlight? =
        highlights.filter { it.id == noteId && isMarkup(it) }
            .minByOrNull { it.pageIndex }
}
