package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates

// Registers the page's coordinates and transform with the sticky drag and,
// when the page has a sentence side, with the sentence link. Does nothing
// until the page transform is known.
internal fun placePageOverlays(
    pageCoordinates: Array<LayoutCoordinates?>,
    matrixDelegate: MutableState<Matrix?>,
    stickyDrag: StickyDrag,
    index: Int,
    sentenceSide: DesktopSentenceLink.Side?,
    sentenceLink: DesktopSentenceLink,
) {
    // Without the page transform no registration happens at all, so sticky drag and sentence link
    // never hold a page with coordinates but no matrix.
    val m = matrixDelegate.value ?: return
    // Only slot 0 of the array is read; a null slot skips registration.
    pageCoordinates[0]?.let { stickyDrag.place(index, it, m) }
    // Pages without a sentence side are never placed in the sentence link.
    pageCoordinates[0]?.let { coords ->
        sentenceSide?.let { s ->
            sentenceLink.placePage(s, index, coords, m)
        }
    }
}
