package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.debounce

/** Marks a page shown only once the current page has stayed put for a moment, not every page
 * passed on the way there. */
private class PdfPagePageShownDebounce(private val state: ReaderState) {
    /**
     * A page reached and left within 800 ms is never reported; only the last page in a burst is.
     */
    @OptIn(kotlinx.coroutines.FlowPreview::class)
    suspend fun run() =
        snapshotFlow { state.currentPage }
            .debounce(800L)
            .collect(PdfPagePageShownCollector(state))
}
