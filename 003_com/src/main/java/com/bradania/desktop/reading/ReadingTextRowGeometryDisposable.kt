package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult

/** Removes a text row from the column geometry when the row leaves composition. */
class ReadingTextRowGeometryDisposable(
    private val geometry: ReadingColumnGeometry,
    private val index: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // The index must be the one the row was added under.
        geometry.remove(index)
    }
}
