package com.bradania.desktop.reader

import com.bradania.desktop.workspace.PaneHost

import kotlinx.coroutines.coroutineScope

internal class TwinPageGate(
    private val state: ReaderState,
    private val host: PaneHost,
) {
    /** Starts [TwinPageRouter] traffic only while the twin is on. */
    suspend operator fun invoke(twinMirror: Boolean) {
        // Panes that are not the mirror neither report nor follow pages.
        if (!twinMirror) return
        // coroutineScope suspends until both the report loop and the request loop end, so
        // cancelling this call stops both.
        coroutineScope { TwinPageRouter(state, host).start(this) }
    }
}
