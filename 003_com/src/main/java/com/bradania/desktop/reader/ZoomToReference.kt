/*
 * Wraps zoomTo as a two-argument function object bound to one reader state and anchor holder.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState

private class ZoomToReference(
    private val state: ReaderState,
    private val anchorState: MutableState<ZoomAnchor?>,
) : (ZoomAnchor, Float) -> Unit {
    override fun invoke(anchor: ZoomAnchor, zoom: Float) = zoomTo(state, anchorState, anchor, zoom)
}
