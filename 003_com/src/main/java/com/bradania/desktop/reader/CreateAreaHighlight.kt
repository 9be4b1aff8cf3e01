package com.bradania.desktop.reader

import android.graphics.RectF

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

/** Area-highlight path: the whole box is stored as one position, with no
 *  text. */
internal suspend fun createAreaHighlight(
    doc: AnnotationDocModel,
    rect: RectF,
    pageIndex: Int,
    color: Triple<Int, Int, Int>,
) = doc.add(
    kind = "highlight",
    positions = listOf(AnnotationPosition.fromPageRect(rect, pageIndex)),
    text = null,
    pageIndex = pageIndex,
    pageRects = listOf(rect),
    colorRGB = color,
)
