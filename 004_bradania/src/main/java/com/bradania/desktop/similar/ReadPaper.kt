/*
 * Reads one paper's passages on the IO dispatcher. It opens the PDF with any password a live
 * session remembers, fetches the structure cache-first and extracts passages. It returns an empty
 * list when there is no structure.
 */
package com.bradania.desktop.similar

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.pdf.PdfiumEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read one paper into passages: open it with the password its session used, run the structure
 * pass and split the result into passages. The document is closed afterwards, also on failure. */
suspend fun readPaper(
    paper: OpenPaper,
): List<PassageStore.Passage> = withContext(Dispatchers.IO) {
    // The session's password is reused so papers opened with a password can be read again without
    // asking.
    val document = PdfiumEngine.open(paper.file, PaperSessions.passwordFor(paper.file))
    try {
        // A paper without a readable structure has no passages.
        PassageExtractor.structure(document, paper, FigureTableExtractor.cacheDir())
            ?.let { PassageExtractor.passages(it) }.orEmpty()
    } finally {
        // Closing in finally releases the native document even when structure or passage
        // extraction throws.
        document.close()
    }
}
