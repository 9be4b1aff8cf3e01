package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates

/** Passes the page's layout coordinates and page-to-view matrix to [stickyDrag], once both are known. */
internal fun placePageCoordinates(
    pageCoordinates: Array<LayoutCoordinates?>,
    stateMatrix: MutableState<Matrix?>,
    stickyDrag: StickyDrag,
    pageIndex: Int,
) {
    // Until the matrix is known nothing is placed; only the first coordinates slot is ever read.
    val matrix = stateMatrix.value ?: return
    pageCoordinates[0]?.let { stickyDrag.place(pageIndex, it, matrix) }
}
