/*
 * For each emitted list of visible ids, marks the matching translation units as visible in the
 * session. It then pumps the session with the document id and the current translation overview.
 */
package com.bradania.desktop.reading

import com.bradania.desktop.reader.ReaderState
import kotlinx.coroutines.flow.FlowCollector

private class VisibleIdsCollector(
    private val model: ReadingSurfaceModel,
    private val state: ReaderState,
) : FlowCollector<List<String>> {
    override suspend fun emit(visibleIds: List<String>) {
        model.translationSession.setVisible(model.translation.visibleUnits(visibleIds))
        model.translationSession.pump(state.paper.documentId, model.translationOverview())
    }
}
