package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix

/** Refreshes [matrixState] with the page-to-view matrix for page [index] at
 *  [pxPerPoint], or with null while no document is open. */
internal suspend fun ReaderState.updatePdfPageMatrix(
    index: Int,
    pxPerPoint: Float,
    matrixState: MutableState<Matrix?>,
) {
    // Read document once into a local so the null check and the matrix call see the same value
    // across the suspend point.
    val doc = document
    val matrix = if (doc != null) {
        doc.pageToViewMatrix(viewport(index, pxPerPoint))
    } else {
        null
    }
    // Null clears any earlier page's matrix once the document closes.
    matrixState.value = matrix
}
