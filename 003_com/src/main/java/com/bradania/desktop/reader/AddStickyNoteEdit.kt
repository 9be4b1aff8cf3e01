package com.bradania.desktop.reader

import android.graphics.RectF

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

/** Desktop sticky-note path: a one-point marker (a zero-size rect at x, y). */
internal suspend fun addStickyNoteEdit(
    doc: AnnotationDocModel,
    position: AnnotationPosition,
    text: String,
    pageIndex: Int,
    x: Float,
    y: Float,
) = doc.add(
    kind = "sticky_note",
    positions = listOf(position),
    text = text,
    pageIndex = pageIndex,
    pageRects = listOf(RectF(x, y, x, y)),
    colorRGB = null,
)
