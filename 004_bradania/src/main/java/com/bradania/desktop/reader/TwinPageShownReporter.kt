package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow

import com.bradania.desktop.workspace.PaneHost

internal class TwinPageShownReporter(
    private val state: ReaderState,
    private val host: PaneHost,
) {
    /** Reports this pane's document, page and page count to the host whenever they change. */
    suspend operator fun invoke() {
        // The flow emits only when the triple changes, so a repaint with the same page does not
        // report again.
        snapshotFlow { Triple(state.paper.documentId, state.currentPage, state.pageCount) }
            .collect(TwinPageShownCollector(host))
    }
}
