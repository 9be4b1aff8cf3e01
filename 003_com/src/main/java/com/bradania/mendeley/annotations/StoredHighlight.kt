package com.bradania.mendeley.annotations

import android.graphics.RectF
import com.bradania.mendeley.text.CjkText
import kotlin.ranges.IntRange

/**
 * A highlight or note read back from storage, with its rectangles on
 * [pageIndex] and an optional structural anchor ([anchorBlockId],
 * [anchorRange]).
 */
data class StoredHighlight(
    val id: String,
    val kind: String,
    val colorArgb: Int,
    val text: String?,
    val conflictKind: String?,
    val pageIndex: Int,
    val pageRects: List<RectF>,
    val createdAt: String? = null,
    val anchorBlockId: String? = null,
    val anchorRange: IntRange? = null,
    val mendeleyId: String? = null,
    val comment: String? = null,
) {
    /** The stored text for display. Sticky notes keep it as written; other
     *  kinds have runs of spaces collapsed. */
    val displayText: String?
        get() = text?.let { if (kind == "sticky_note") it else CjkText.collapseSpaces(it) }

    /** The trimmed comment attached to the annotation, or null when it is
     *  missing or blank. Sticky notes carry their text in `text`, so they
     *  have none here. */
    val readerNote: String?
        get() =
            if (kind == "sticky_note") {
                // Sticky notes never expose a reader note, even when a comment is stored.
                null
            } else {
                // Whitespace-only comments count as absent, so callers can test for null alone.
                comment?.trim()?.takeIf { it.isNotEmpty() }
            }
}
