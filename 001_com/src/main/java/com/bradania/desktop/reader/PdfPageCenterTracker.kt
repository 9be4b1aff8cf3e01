package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Publishes the page at the centre of the list's layout as the current page, only when it
 * changes.
 */
private class PdfPageCenterTracker(
    private val list: LazyListState,
    private val state: ReaderState,
) {
    /**
     * Reruns whenever the list layout changes; distinctUntilChanged drops repeats, so
     * setCurrentPage sees each page once.
     */
    suspend fun run() =
        snapshotFlow { centerPage(list.layoutInfo) }
            .distinctUntilChanged()
            .collect(PdfPageCurrentPageCollector(state))
}
