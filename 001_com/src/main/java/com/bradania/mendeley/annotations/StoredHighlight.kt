package com.bradania.mendeley.annotations

import android.graphics.RectF
import com.bradania.mendeley.text.CjkText

/**
 * wordsUnknown is derived from text only when not passed explicitly.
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
    val remoteKey: String? = null,
    val comment: String? = null,
    /** Defaults to true when the highlight carries no text. */
    val wordsUnknown: Boolean = text == null,
    val address: AnchorGlyphs? = null,
    val glyphCharacters: List<IntRange>? = null,
    val authorProfileId: String? = null,
) {
    /**
     * Sticky note text is shown as stored, while other kinds have their spaces collapsed by
     * CjkText.
     */
    val displayText: String?
        get() = text?.let { if (kind == "sticky_note") it else CjkText.collapseSpaces(it) }

    /** Sticky notes put the shown note in `text` and have no separate reader note. */
    val readerNote: String?
        get() = if (kind == "sticky_note") {
            null
        } else {
            // A blank or whitespace-only comment counts as no reader note.
            comment?.trim()?.takeIf { it.isNotEmpty() }
        }
}
