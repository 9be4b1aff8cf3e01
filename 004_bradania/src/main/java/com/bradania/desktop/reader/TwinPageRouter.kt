package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow

import com.bradania.desktop.workspace.PaneHost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal class TwinPageRouter(
    private val state: ReaderState,
    private val host: PaneHost,
) {
    /**
     * Reports the pages this pane shows to the host and scrolls to the
     * pages the host requests.
     */
    suspend fun start(scope: CoroutineScope) {
        // Reporting runs in its own child so the request collection below is not held up by it.
        scope.launch { TwinPageShownReporter(state, host)() }
        // Null means no request yet; the filter keeps it from reaching the scroll.
        snapshotFlow { host.twinPageRequest }
            .filterNotNull()
            .collect(PageRequestCollector(state))
    }
}
