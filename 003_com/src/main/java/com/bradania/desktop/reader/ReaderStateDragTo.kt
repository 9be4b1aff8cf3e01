/*
 * Extends a drag selection from an anchor character to the character under the pointer.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import com.bradania.mendeley.pdf.OpenPdfDocument

internal suspend fun ReaderState.dragTo(doc: OpenPdfDocument, pageIndex: Int, point: Offset, anchor: Int) {
    val head = doc.charIndexAt(pageIndex, point, 14.0)
    if (head < 0) return
    selectedAnnotationId = null
    // The range is ordered, so anchor 40 and head 12 select 12..40.
    apply(doc, pageIndex, minOf(anchor, head)..maxOf(anchor, head))
}
