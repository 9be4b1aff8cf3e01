package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow
import com.bradania.mendeley.translation.ReadingTranslationUnit
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Follows the reader's visible item indexes, skipping repeats, and drives the translation
 * pump and visible range from each change.
 */
internal suspend fun ReaderTranslationPaint.trackVisiblePages(
    units: List<ReadingTranslationUnit>,
    overview: String,
) {
    // Only a change in the visible index list reaches the collector, so scrolling within the same
    // items does not re-run the pump.
    snapshotFlow { state.listState.layoutInfo.visibleItemsInfo.map { it.index } }
        .distinctUntilChanged()
        .collect(VisibleRangeCollector(this, units, overview))
}
