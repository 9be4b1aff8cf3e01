package com.bradania.desktop.reader

import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.mendeley.translation.ReadingTranslationUnit
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects visible-page batches. Each batch, plus the page after the last visible one,
 * is mapped onto the range of units the session should translate, and the pump is run.
 */
internal class VisibleRangeCollector(
    private val paint: ReaderTranslationPaint,
    private val units: List<ReadingTranslationUnit>,
    private val overview: String,
) : FlowCollector<List<Int>> {
    override suspend fun emit(pages: List<Int>) {
        // The prefetch setting is read again on every batch.
        paint.session.prefetchOpenDocument = ReadingTranslationGate.prefetchesOpenDocument()
        // An empty batch stays empty so max() is never called on it; otherwise one page past the
        // last visible is added, so pages 3 and 4 become 3, 4 and 5.
        val around = if (pages.isEmpty()) pages else pages + (pages.max() + 1)
        val ids = around.flatMapTo(HashSet()) { p -> paint.unitsByPage[p].orEmpty() }
        var first = -1
        var last = -1
        // No matching unit leaves first at -1.
        units.forEachIndexed { index, unit ->
            if (ids.contains(unit.id)) {
                if (first < 0) first = index
                last = index
            }
        }
        // Units are spanned by list order, so the range runs from the first to the last matching
        // unit, covering any gaps between them.
        paint.session.visible = if (first < 0) IntRange.EMPTY else first..last
        paint.session.pump(paint.state.paper.documentId, overview)
    }
}
