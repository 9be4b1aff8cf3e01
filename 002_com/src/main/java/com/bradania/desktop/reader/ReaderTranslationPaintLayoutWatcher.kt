package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.translation.ReadingTranslationUnit
import kotlinx.coroutines.flow.distinctUntilChanged

/** Watches the list's visible item indices and hands each change to the visible collector. */
internal class ReaderTranslationPaintLayoutWatcher(
    private val paint: ReaderTranslationPaint,
    private val units: List<ReadingTranslationUnit>,
    private val overview: String,
) {
    suspend fun run() {
        // Reading layoutInfo inside snapshotFlow re-runs the block whenever the list layout
        // changes; only item indices are kept.
        val flow = snapshotFlow { paint.state.listState.layoutInfo.visibleItemsInfo.map { it.index } }
            .distinctUntilChanged()
        flow.collect(ReaderTranslationPaintVisibleCollector(paint, units, overview))
    }
}
