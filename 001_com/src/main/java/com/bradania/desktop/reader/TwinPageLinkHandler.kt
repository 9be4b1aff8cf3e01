package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow

import com.bradania.desktop.workspace.PaneHost

import kotlinx.coroutines.coroutineScope

/**
 * Counterpart to [TwinPageRequestCollector]: mirrors page changes out to a
 * twinned partner. Gated on [linkable]: while it is false the pane publishes
 * nothing.
 */
internal class TwinPageLinkHandler(
    private val state: ReaderState,
    private val host: PaneHost,
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(linkable: Boolean) {
        // Returns at once when not linkable, so nothing is observed or sent to the host.
        if (!linkable) return
        coroutineScope {
            // The block re-runs whenever a state it reads changes, including scrollLanded, even
            // though the host receives only document, page and page count. The collect runs until
            // this coroutine is cancelled.
            snapshotFlow {
                TwinPageShown(
                    document = state.paper.documentId,
                    page = state.currentPage,
                    pageCount = state.pageCount,
                    landed = state.scrollLanded,
                )
            }.collect { shown ->
                host.twinPageShown(shown.document, shown.page, shown.pageCount)
            }
        }
    }
}
