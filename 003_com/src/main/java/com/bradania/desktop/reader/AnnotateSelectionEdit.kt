package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

/** Desktop markup path: stores the current selection's text and rects as an
 *  annotation of the given kind. */
internal suspend fun annotateSelectionEdit(
    doc: AnnotationDocModel,
    kind: String,
    positions: List<AnnotationPosition>,
    current: ReaderState.Selection,
    color: Triple<Int, Int, Int>?,
) = doc.add(
    kind = kind,
    positions = positions,
    text = current.text,
    pageIndex = current.pageIndex,
    pageRects = current.rects,
    colorRGB = color,
)
