package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import com.bradania.mendeley.pdf.OpenPdfDocument

/** Select the word at a point and pin the anchor to its start. */
internal suspend fun ReaderState.selectWordAt(doc: OpenPdfDocument, pageIndex: Int, point: Offset) {
    val charIndex = doc.charIndexAt(pageIndex, point)
    // A negative index means no character lies under the point, so nothing is selected.
    if (charIndex < 0) return
    val range = doc.wordRangeAt(pageIndex, charIndex) ?: return
    // Anchor pins to the word's first character, so later extension grows from its start.
    anchor = pageIndex to range.first
    selectedAnnotationId = null
    apply(doc, pageIndex, range)
}
