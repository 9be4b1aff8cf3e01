package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix

/** Computes the page-to-view matrix of the page and stores it in [stateMatrix]; null when no document is open. */
internal suspend fun updatePdfPageMatrix(
    readerState: ReaderState,
    pageIndex: Int,
    awtDensity: Float,
    stateMatrix: MutableState<Matrix?>,
) {
    // Overwrites any earlier matrix, so a closed document clears it to null rather than keeping a
    // stale one.
    stateMatrix.value =
        readerState.document?.pageToViewMatrix(readerState.viewport(pageIndex, awtDensity))
}
