/*
 * Forwards each string a flow emits to the reading guide session as a noted selection.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.flow.FlowCollector

class GuideSelectionCollector(
    private val guide: ReadingGuideSession,
) : FlowCollector<String> {
    override suspend fun emit(value: String) = guide.noteSelection(value)
}
