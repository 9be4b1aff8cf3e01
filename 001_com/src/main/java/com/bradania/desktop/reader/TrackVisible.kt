/*
 * Watches the list's visible item indices and calls showVisible on each change, suspending while
 * collection runs.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow
import com.bradania.mendeley.translation.ReadingTranslationUnit
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun ReaderTranslationPaint.trackVisible(
    units: List<ReadingTranslationUnit>, overview: String,
) {
    snapshotFlow { state.listState.layoutInfo.visibleItemsInfo.map { it.index } }
        .distinctUntilChanged()
        .collect { pages -> showVisible(units, pages, overview) }
}
