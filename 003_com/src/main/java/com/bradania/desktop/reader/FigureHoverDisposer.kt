/*
 * Dismisses the reader's figure hover when the owning Compose effect is disposed.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult

class FigureHoverDisposer(private val state: ReaderState) : DisposableEffectResult {
    override fun dispose() = state.figureHover.dismiss()
}
