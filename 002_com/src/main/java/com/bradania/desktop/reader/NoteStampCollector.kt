/*
 * Writes margin stamps for each note file a flow emits, applying them through the given page
 * stamps, but only while the reader is open and still shows the document this collector was built
 * for.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.companion.NoteMarginStampsOnOpen
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.pdf.OpenPdfDocument
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

/** [document] is re-read on every emission so that a stale open never
 * writes another paper's stamps. */
internal class NoteStampCollector(
    private val readerState: ReaderState,
    private val doc: OpenPdfDocument,
    private val pageStamps: MarginStampCleanup.PageStamps,
) : FlowCollector<File> {
    override suspend fun emit(note: File) {
        // This is a reference-identity check, so a reopened copy of the same paper is still
        // skipped.
        if (readerState.document !== doc || readerState.closed) return
        NoteMarginStampsOnOpen.run(
            ReaderState.stampPaper(readerState.paper),
            NoteMarginStampsOnOpen.notes(listOf(note)),
            { pages -> pageStamps.on(pages) },
        )
    }
}
