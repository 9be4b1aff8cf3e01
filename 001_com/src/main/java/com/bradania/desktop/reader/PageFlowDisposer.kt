package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult

/**
 * Tears [flow] down with the reader that published it. The shared slot is only
 * cleared while it still holds this exact flow.
 */
private class PageFlowDisposer(
    private val state: ReaderState,
    private val flow: PageFlow,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: a newer reader may already have published its own flow here, and
        // clearing that would detach it.
        if (state.pageFlow === flow) state.pageFlow = null
    }
}
