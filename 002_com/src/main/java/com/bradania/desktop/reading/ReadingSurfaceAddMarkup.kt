package com.bradania.desktop.reading

import android.graphics.RectF

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.mendeley.annotations.StructuralAnchor
import kotlin.Triple
import kotlin.jvm.internal.Ref

/** Create the highlight, then find the one that is new against the
 *  pre-add snapshot: [added] records whether one appeared, and the
 *  guide is told about it. */
internal suspend fun AnnotationDocModel.addMarkupAndReport(
    kind: String,
    positions: List<AnnotationPosition>,
    span: ReadingSpan,
    page: Int,
    rects: List<RectF>,
    color: Triple<Int, Int, Int>,
    anchor: StructuralAnchor,
    added: Ref.BooleanRef,
    surface: ReadingSurfaceModel,
) {
    // Snapshot the ids first; the new highlight is whichever id is absent from this set after add.
    val beforeIds = highlights.mapTo(HashSet()) { it.id }
    add(kind, positions, span.text.trim(), page, rects, color, anchor = anchor)
    val made = highlights.firstOrNull { it.id !in beforeIds }
    // False when add produced no new id, for example if nothing was stored.
    added.element = made != null
    // The guide hears only about a highlight that actually appeared.
    made?.let { surface.state.guideFind.made(it) }
}
