package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.reader.CapturedText

// highlight built from the text captured under a marker stroke
internal suspend fun AnnotationDocModel.saveMarkerHighlight(
    positions: List<AnnotationPosition>, captured: CapturedText, pageIndex: Int,
    color: Triple<Int, Int, Int>,
) = add("highlight", positions, captured.text, pageIndex, captured.pageRects, colorRGB = color)
