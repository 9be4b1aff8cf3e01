/*
 * On disposal, tells the sticky drag to forget this page.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.LayoutCoordinates

private class StickyDragDisposable(
    private val stickyDrag: StickyDrag,
    private val index: Int,
    private val pageCoordinates: Array<LayoutCoordinates?>,
) : DisposableEffectResult {
    /**
     * pageCoordinates[0] is read when dispose runs, so it may be null or changed since creation.
     */
    override fun dispose() = stickyDrag.forget(index, pageCoordinates[0])
}
