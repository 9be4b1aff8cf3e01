/*
 * Compose disposal result that, on dispose, calls forget on stickyDrag with this page index and
 * the coordinates held in slot 0.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.LayoutCoordinates

internal class PdfPageDisposable(
    private val stickyDrag: StickyDrag,
    private val pageIndex: Int,
    private val pageCoordinates: Array<LayoutCoordinates?>,
) : DisposableEffectResult {
    override fun dispose() {
        stickyDrag.forget(pageIndex, pageCoordinates[0])
    }
}
