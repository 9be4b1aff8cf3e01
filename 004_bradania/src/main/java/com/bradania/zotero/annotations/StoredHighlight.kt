/*
 * Holds one stored annotation with its page geometry, anchor and provenance, and derives the text
 * and note shown for it. Whether the body stays verbatim depends on whether its kind is in
 * AnnotationKind.BODY_IN_TEXT.
 */
package com.bradania.zotero.annotations

import android.graphics.RectF
import com.bradania.mendeley.text.CjkText

/**
 * Data-class equality compares every field, including the rect list and provenance, so two copies
 * that differ only in lastModified are unequal.
 */
data class StoredHighlight(
    val id: String,
    /** Annotation kind, e.g. "sticky_note" (see [AnnotationKind]). */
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
    /** Block the annotation is anchored to, and its range within that block. */
    val anchorBlockId: String? = null,
    val anchorRange: IntRange? = null,
    /** Provenance fields. */
    val authorName: String? = null,
    val authorProfileId: String? = null,
    val lastModified: String? = null,
    val remoteKey: String? = null,
) {
    /**
     * Recomputed on every access, like displayText and readerNote, so a copy with a changed kind
     * gets fresh derived values.
     */
    val bodyInText: Boolean get() = kind in AnnotationKind.BODY_IN_TEXT

    /** The text shown in the list: kinds in [AnnotationKind.BODY_IN_TEXT] keep their text
     *  verbatim; all other bodies get CJK-aware space collapsing. */
    val displayText: String? get() = text?.let { if (bodyInText) it else CjkText.collapseSpaces(it) }

    /** The trimmed comment, or null when it is blank or the kind is a sticky note. */
    val readerNote: String?
        get() = if (kind == "sticky_note") null
        else comment?.trim()?.takeIf { it.isNotEmpty() }
}
