package com.bradania.desktop.reading

import android.graphics.RectF
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Adds a mark for `span` and records in `added` whether the model actually stored a new highlight. */
internal suspend fun AnnotationDocModel.addMarkup(
    kind: String,
    positions: List<AnnotationPosition>,
    span: ReadingSpan,
    page: Int,
    rects: List<RectF>,
    color: Triple<Int, Int, Int>,
    anchor: JSONObject,
    added: Ref.BooleanRef,
) {
    // The size comparison is the only signal of a stored highlight, so a duplicate or rejected
    // mark leaves the count unchanged and reports false.
    val before = highlights.size
    add(kind, positions, span.text.trim(), page, rects, color, anchor)
    added.element = highlights.size != before
}
