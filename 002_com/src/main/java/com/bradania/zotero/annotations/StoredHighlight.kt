package com.bradania.zotero.annotations

import android.graphics.RectF
import com.bradania.mendeley.text.CjkText
/**
 * A highlight with its page geometry and its exchange metadata.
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
    val comment: String? = null,
    val fontSize: Double? = null,
    val rotation: Double? = null,
    val anchorBlockId: String? = null,
    val anchorRange: IntRange? = null,
    val authorName: String? = null,
    val authorProfileId: String? = null,
    val lastModified: String? = null,
    val remoteKey: String? = null,
    val address: AnchorGlyphs? = null,
    val glyphCharacters: List<IntRange>? = null,
) {
    /** True when the kind is one of [AnnotationKind.BODY_IN_TEXT]. */
    val bodyInText: Boolean get() = kind in AnnotationKind.BODY_IN_TEXT

    /** Text for display. Body-in-text kinds pass it through verbatim;
     * other kinds collapse stray spaces. */
    val displayText: String? get() = text?.let {
        // Only kinds outside BODY_IN_TEXT go through CjkText.collapseSpaces; body-in-text kinds
        // return the stored string unchanged, so any spacing in it survives. This runs inside let,
        // so a null text gives a null displayText and collapseSpaces is never called with it. The
        // getter recomputes on every read, because nothing is cached.
        if (bodyInText) it else CjkText.collapseSpaces(it)
    }

    /** Trimmed comment; null for sticky notes or when the comment is blank. */
    val readerNote: String?
        get() = if (kind == "sticky_note") null
        else comment?.trim()?.ifEmpty { null }
}
