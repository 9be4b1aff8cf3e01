/*
 * Saves each emitted page as the document's reading resume page, but only after a 700 ms pause.
 */
package com.bradania.desktop.reading

import com.bradania.desktop.reader.ReaderState
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class PageResumeCollector(
    private val state: ReaderState,
) : FlowCollector<Int?> {
    override suspend fun emit(page: Int?) {
        val pdfPage = page ?: return
        // A null page or a page of zero or less is dropped without saving.
        if (pdfPage <= 0) {
            return
        }
        // Wait briefly before saving the resume page.
        delay(700)
        AppPrefs.updateReadingResumePage(state.paper.documentId, pdfPage)
    }
}
