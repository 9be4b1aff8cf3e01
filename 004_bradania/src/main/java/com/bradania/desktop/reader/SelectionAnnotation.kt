package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

// persists an annotation of the given kind from a ReaderState.Selection
internal suspend fun AnnotationDocModel.saveSelectionAnnotation(
    kind: String, positions: List<AnnotationPosition>,
    current: ReaderState.Selection, color: Triple<Int, Int, Int>,
) = add(kind, positions, current.text, current.pageIndex, current.rects, colorRGB = color)
