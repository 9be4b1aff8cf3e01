package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * When the scroll direction changes, records the new arrangement, resets the cross-axis scroll
 * and returns to the current page.
 */
private class PdfPageArrange(
    private val direction: ScrollDirection,
    private val cross: ScrollState,
    private val state: ReaderState,
    private val arranged: MutableState<ScrollDirection>,
) {
    suspend fun run() {
        // Runs only on a real direction change, so repeated calls keep the cross-axis scroll
        // position.
        if (arranged.value == direction) return
        arranged.value = direction
        // The old cross-axis offset has no meaning in the new arrangement, so it starts at zero.
        cross.scrollTo(0)
        // Re-centre on the current page unless a jump is already pending.
        if (state.scrollRequest == null) state.scrollTo(state.currentPage)
    }
}
