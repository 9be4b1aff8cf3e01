package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix

/**
 * Refreshes [matrix] with the page-to-view matrix at [pxPerPoint].
 * Resets to `null` when the document or geometry is unavailable.
 */
internal suspend fun updatePdfPageMatrix(
    state: ReaderState,
    index: Int,
    pxPerPoint: Float,
    matrix: MutableState<Matrix?>,
) {
    // The safe call means a missing document also leaves null, so stale geometry from an earlier
    // document is never kept.
    matrix.value = state.document?.pageToViewMatrix(state.viewport(index, pxPerPoint))
}
