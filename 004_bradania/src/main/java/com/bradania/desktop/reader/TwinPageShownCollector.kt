/*
 * Passes each document id, page and page count triple from the flow to the host's twinPageShown.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.workspace.PaneHost

import kotlinx.coroutines.flow.FlowCollector

internal class TwinPageShownCollector(
    private val host: PaneHost,
) : FlowCollector<Triple<String, Int, Int>> {
    override suspend fun emit(value: Triple<String, Int, Int>) {
        val (documentId, page, pageCount) = value
        host.twinPageShown(documentId, page, pageCount)
    }
}
