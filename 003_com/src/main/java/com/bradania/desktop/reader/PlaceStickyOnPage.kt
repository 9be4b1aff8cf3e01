package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates

// Places the dragged sticky on page [index] using the page's coordinates and matrix.
private fun placeStickyOnPage(
    pageCoordinates: Array<LayoutCoordinates?>,
    matrixDelegate: MutableState<Matrix?>,
    stickyDrag: StickyDrag,
    index: Int,
) {
    // Places nothing until both the matrix and the first coordinates slot are set.
    val m = matrixDelegate.value ?: return
    // Only slot zero of the array is ever read here.
    val coords = pageCoordinates[0] ?: return
    stickyDrag.place(index, coords, m)
}
