package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult

/** Tells the model's placement that a figure card is gone when the card leaves composition. */
class ReadingFigureCardDisposable(
    private val model: ReadingSurfaceModel,
    private val index: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // The index must be the one the card was placed under.
        model.placement.cardGone(index)
    }
}
