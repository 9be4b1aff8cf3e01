package com.bradania.desktop.reader

import com.bradania.desktop.companion.NoteMarginStampsOnOpen
import com.bradania.mendeley.annotations.MarginStampCleanup
import com.bradania.mendeley.pdf.OpenPdfDocument

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

/**
 * A note file arrived for the open document: refresh its margin stamps, as long as the same
 * document is still open.
 */
internal class StampsOnOpenCollector(
    private val owner: ReaderState,
    private val doc: OpenPdfDocument,
    private val pageStamps: MarginStampCleanup.PageStamps,
) : FlowCollector<File> {
    override suspend fun emit(value: File) {
        // Identity check, not equality: a note arriving after the reader moved to another
        // document, or closed, must not stamp it.
        if (owner.document !== doc || owner.closed) return
        // Each emission handles exactly one note file, wrapped as a single-item list, with stamps
        // loaded lazily per requested page set.
        NoteMarginStampsOnOpen.run(
            stampPaper = ReaderState.stampPaper(owner.paper),
            notes = NoteMarginStampsOnOpen.notes(listOf(value)),
            loadStamps = { pageStamps.on(it) },
        )
    }
}
