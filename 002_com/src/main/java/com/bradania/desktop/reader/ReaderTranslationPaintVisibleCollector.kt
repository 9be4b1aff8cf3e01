package com.bradania.desktop.reader

import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.TranslationPageOverlayLayout
import kotlinx.coroutines.flow.FlowCollector

/** Maps each set of visible list items to a visible unit range, updates the session and pumps
 * translation for the open document. */
internal class ReaderTranslationPaintVisibleCollector(
    private val paint: ReaderTranslationPaint,
    private val units: List<ReadingTranslationUnit>,
    private val overview: String,
) : FlowCollector<List<Int>> {
    override suspend fun emit(pages: List<Int>) {
        // The prefetch flag is refreshed on every visible change, before pump, so pump always sees
        // the gate's current setting.
        paint.session.prefetchOpenDocument = ReadingTranslationGate.prefetchesOpenDocument()
        // Visible must be set before pump, which runs for the range just computed.
        paint.session.visible = TranslationPageOverlayLayout.visibleUnitRange(units, pages, paint.unitsByPage)
        paint.session.pump(paint.state.paper.documentId, overview)
        paint.flashKeptOriginal()
    }
}
