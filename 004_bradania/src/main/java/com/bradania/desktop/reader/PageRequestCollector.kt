/*
 * Scrolls the reader to each page the host requests, acting as the collector for the twin page
 * request flow.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.workspace.Workspace

import kotlinx.coroutines.flow.FlowCollector

internal class PageRequestCollector(
    private val state: ReaderState,
) : FlowCollector<Workspace.TwinPageRequest> {
    override suspend fun emit(value: Workspace.TwinPageRequest) {
        state.scrollTo(value.page)
    }
}
