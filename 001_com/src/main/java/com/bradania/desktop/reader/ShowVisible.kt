/*
 * Refreshes the session's prefetch flag and visible unit range for the shown pages, then pumps
 * translation for the document.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.TranslationPageOverlayLayout

internal suspend fun ReaderTranslationPaint.showVisible(
    units: List<ReadingTranslationUnit>, pages: List<Int>, overview: String,
) {
    // Called on each update, so a gate change applies at the next visibility change.
    session.prefetchOpenDocument = ReadingTranslationGate.prefetchesOpenDocument()
    session.visible = TranslationPageOverlayLayout.visibleUnitRange(units, pages, unitsByPage)
    // Runs after both fields above are set.
    session.pump(state.paper.documentId, overview)
    flashKeptOriginal()
}
