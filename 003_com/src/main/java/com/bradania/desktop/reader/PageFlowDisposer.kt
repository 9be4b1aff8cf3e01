package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the reader's page flow on dispose, but only while it is still this
 * flow, so a flow set by another reader in the meantime is kept.
 */
class PageFlowDisposer(private val state: ReaderState, private val flow: PageFlow) : DisposableEffectResult {
    override fun dispose() {
        // Identity comparison, so another flow instance that happens to be equal is not cleared.
        if (state.pageFlow === flow) state.pageFlow = null
    }
}
