package com.bradania.desktop.reader

import com.bradania.desktop.workspace.Workspace

import kotlinx.coroutines.flow.FlowCollector

/**
 * Pane → local: land on a partner page broadcast by the [Workspace], so the two
 * papers flip in step.
 */
internal class TwinPageRequestCollector(
    private val state: ReaderState,
) : FlowCollector<Workspace.TwinPageRequest> {
    override suspend fun emit(value: Workspace.TwinPageRequest) {
        // Every request scrolls, with forceOverlap always true; repeated requests for the same
        // page are not filtered here.
        state.scrollTo(page = value.page, forceOverlap = true)
    }
}
