package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix
import kotlinx.coroutines.CoroutineScope

/** Recomputes the page-to-view matrix for the page's current viewport, or clears it when no document is open. */
internal class PageMatrixUpdate(private val state: ReaderState, private val index: Int, private val pxPerPoint: Float, private val matrixDelegate: MutableState<Matrix?>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The matrix is null whenever no document is open, so readers of this state must handle a
    // missing matrix.
    matrixDelegate.value = state.document?.let { it.pageToViewMatrix(state.viewport(index, pxPerPoint)) }
  }
}
