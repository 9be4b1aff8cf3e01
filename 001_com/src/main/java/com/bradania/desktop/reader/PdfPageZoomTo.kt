package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState

/** Forwards a zoom request to [zoomTo] with the captured reader state and anchor holder. */
private class PdfPageZoomTo(
    private val state: ReaderState,
    private val anchor: MutableState<ZoomAnchor?>,
) : (ZoomAnchor, Float) -> Unit {
    /**
     * Passes the anchor holder itself, not its value, so zoomTo can update which anchor is in
     * effect.
     */
    override fun invoke(zoomAnchor: ZoomAnchor, scale: Float) =
        zoomTo(state, anchor, zoomAnchor, scale)
}
