package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases a page's [PageLayer] when the page leaves composition.
 */
private class PageLayerDisposer(private val layer: PageLayer) : DisposableEffectResult {
    /**
     * Only this layer is released; calling dispose again depends on how PageLayer handles a second
     * call.
     */
    override fun dispose() = layer.dispose()
}
