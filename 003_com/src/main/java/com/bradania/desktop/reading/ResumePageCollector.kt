package com.bradania.desktop.reading

import com.bradania.desktop.reader.ReaderState
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Persists the reported page as the reading resume page after a short delay. */
internal class ResumePageCollector(
    private val state: ReaderState,
) : FlowCollector<Int?> {
    /**
     * Null or non-positive pages are never saved; the save runs 700 ms later and holds up the next
     * emission until then.
     */
    override suspend fun emit(value: Int?) {
        val page = value
        if (page != null && page > 0) {
            delay(700)
            AppPrefs.updateReadingResumePage(state.paper.documentId, page)
        }
    }
}
