/*
 * Extends a drag selection from a fixed anchor character to the character under the pointer.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset

import com.bradania.zotero.pdf.OpenPdfDocument

internal suspend fun ReaderState.dragTo(
    doc: OpenPdfDocument,
    pageIndex: Int,
    point: Offset,
    anchorChar: Int,
) {
    // A negative index means no character was hit, so the drag is ignored and the selection is
    // kept.
    val here = doc.charIndexAt(pageIndex, point, 14.0).takeIf { it >= 0 } ?: return
    selectedAnnotationId = null
    // The range is ordered, so anchor 40 dragged back to 12 selects 12..40.
    apply(doc, pageIndex, minOf(anchorChar, here)..maxOf(anchorChar, here))
}
