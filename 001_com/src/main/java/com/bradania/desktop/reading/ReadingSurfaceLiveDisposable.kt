package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.ReaderTranslationExport

/** Clears the state's live translation handle on dispose, unless another
 *  handle has replaced it in the meantime. */
private class ReadingSurfaceLiveDisposable(
    private val state: ReaderState,
    private val live: ReaderTranslationExport.Live,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: a newer effect may already have installed its own handle, and this
        // dispose must not clear that one.
        if (state.readingTranslationLive === live) {
            state.readingTranslationLive = null
        }
    }
}
