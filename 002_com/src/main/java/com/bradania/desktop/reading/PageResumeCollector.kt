/*
 * Saves each positive page a flow emits as the resume page of the reader's paper, after a pause.
 */
package com.bradania.desktop.reading

import com.bradania.desktop.reader.ReaderState
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PageResumeCollector(
    private val state: ReaderState,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val page = value
        // Null, zero and negative pages are dropped; emit suspends for 700 ms before saving.
        if (page != null && page > 0) {
            delay(700)
            AppPrefs.updateReadingResumePage(state.paper.documentId, page)
        }
    }
}
