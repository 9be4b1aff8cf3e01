/*
 * Each emitted list of visible ids sets the translation session's visible units, then pumps a
 * batch for the paper.
 */
package com.bradania.desktop.reading

import com.bradania.desktop.reader.ReaderState
import kotlinx.coroutines.flow.FlowCollector

internal class TranslationVisibilityCollector(
    private val model: ReadingSurfaceModel,
    private val state: ReaderState,
) : FlowCollector<List<String>> {
    /** Wires visible-unit reporting to the translation batch pump. */
    override suspend fun emit(value: List<String>) {
        model.translationSession.visible = model.translation.visibleUnits(value)
        // Called on every emission, with the overview recomputed each time.
        model.translationSession.pump(
            state.paper.documentId,
            model.translationOverview()
        )
    }
}
