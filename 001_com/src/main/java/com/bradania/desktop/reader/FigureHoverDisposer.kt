package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult

/** Tears the hover-preview popup down with the owning reader. */
private class FigureHoverDisposer(private val state: ReaderState) : DisposableEffectResult {
    /**
     * Runs when the reader leaves composition, so the popup never outlives it.
     */
    override fun dispose() = state.figureHover.dismiss()
}
