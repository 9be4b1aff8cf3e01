package com.bradania.mendeley.reader

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import com.bradania.mendeley.annotations.StoredHighlight
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure rules for attaching a sticky note to a markup (highlight /
 * underline): a markup carries one note.
 *
 * A markup's *anchor* is a single `(pageIndex, point)` taken from its
 * first rect; a note belongs to the markup whose anchor its own first
 * rect sits on.
 */
object MarkupNotes {

    /** Offsets of the anchor's y from the markup rect's edges. */
    const val UNDERLINE_RISE = 1.5f
    /**
     * AREA_DROP applies only to rects taller than 24 units; shorter non-underline rects anchor at
     * their vertical middle.
     */
    const val AREA_DROP = 6f
    /** How far, per axis, a note may sit from a markup's anchor and still belong to it. */
    const val TOLERANCE = 1.5f

    private val KINDS = setOf(
        "highlight",
        "underline",
    )

    fun isMarkup(row: StoredHighlight): Boolean = row.kind in KINDS

    /**
     * Anchor of a (possibly multi-rect) markup, or null if it has no
     * geometry. The row on the lowest page is used, and its first rect.
     * x is the rect's left edge; y is: underline -> just above the
     * bottom edge; tall area -> near the top; a line -> its vertical
     * middle.
     */
    fun anchor(rows: List<StoredHighlight>): Pair<Int, Offset>? {
        // Rows that are not markups are ignored, so a group holding only notes has no anchor.
        val first = rows.filter(::isMarkup).minByOrNull { it.pageIndex } ?: return null
        val r = first.pageRects.firstOrNull() ?: return null
        // Edges are normalised with min/max, so a rect stored with swapped edges gives the same
        // anchor; top is the larger y.
        val left = min(r.left, r.right)
        val top = max(r.top, r.bottom)
        val bottom = min(r.top, r.bottom)
        val y = when {
            first.kind == "underline" -> bottom + UNDERLINE_RISE
            // Example: a rect spanning y 100..140 is taller than 24, so y = 140 - 6 = 134.
            top - bottom > 24f -> top - AREA_DROP
            else -> (top + bottom) / 2f
        }
        return first.pageIndex to Offset(left, y)
    }

    /**
     * Which sticky note belongs to which markup. A note matches a markup
     * when it is on the markup's anchor page and its first rect's
     * left/top lie within [TOLERANCE] of the anchor computed by [anchor].
     * Each note is given to at most one markup.
     */
    fun notesByMarkup(highlights: List<StoredHighlight>): Map<String, StoredHighlight> {
        // Notes are deduplicated by id first, so a note stored as several rows can be claimed only
        // once.
        val notes = highlights.filter { it.kind == "sticky_note" }.distinctBy { it.id }
        if (notes.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, StoredHighlight>()
        val used = HashSet<String>()
        // Markups are visited in first-appearance order, and earlier markups claim a shared
        // candidate note before later ones.
        for ((markupId, rows) in highlights.filter(::isMarkup).groupBy { it.id }) {
            val (page, o) = anchor(rows) ?: continue
            // The note is compared by its own first rect's left and top against the anchor, so it
            // must be created exactly at the anchor to match.
            notes.firstOrNull { it.id !in used && it.pageIndex == page &&
                it.pageRects.firstOrNull()?.let { p -> abs(p.left - o.x) <= TOLERANCE && abs(p.top - o.y) <= TOLERANCE } == true
            }?.let { out[markupId] = it; used += it.id }
        }
        return out
    }

    /** The note attached to [markupId], or null. */
    fun noteFor(markupId: String, highlights: List<StoredHighlight>): StoredHighlight? =
        notesByMarkup(highlights)[markupId]

    /** The note's text for [markupId]; "" if it has none. */
    fun noteText(markupId: String, highlights: List<StoredHighlight>): String =
        noteFor(markupId, highlights)?.text ?: ""

    sealed interface Write {
        data object Unchanged : Write
        data class Create(val pageIndex: Int, val at: Offset) : Write
        data class Update(val noteId: String) : Write
        data class Delete(val noteId: String) : Write
    }

    /**
     * Plan a save of [text] as the note for [markupId]. An existing note
     * with the same text doesn't write; an existing note is updated, or
     * deleted if cleared; a missing note is created (nothing if nothing
     * typed). With no geometry to anchor to, it's a no-op.
     */
    fun write(markupId: String, text: String, highlights: List<StoredHighlight>): Write {
        val existing = noteFor(markupId, highlights)
        if (existing == null) {
            // Blank text with no existing note writes nothing rather than creating an empty note.
            if (text.isBlank()) return Write.Unchanged
            val (page, at) = anchor(highlights.filter { it.id == markupId }) ?: return Write.Unchanged
            return Write.Create(page, at)
        }
        // A null note text counts as "" here, so saving "" over a textless note is Unchanged.
        if ((existing.text ?: "") == text) return Write.Unchanged
        return if (text.isBlank()) Write.Delete(existing.id) else Write.Update(existing.id)
    }

    /** The markup a note is attached to: resolve the note through its
     *  position, report the markup's row on its lowest page. */
    fun markupFor(noteId: String, highlights: List<StoredHighlight>): StoredHighlight? {
        val markupId = notesByMarkup(highlights).entries.firstOrNull { it.value.id == noteId }?.key
            ?: return null
        // Returns the lowest-page row, the same row anchor() uses.
        return highlights.filter { it.id == markupId }.minByOrNull { it.pageIndex }
    }
}
