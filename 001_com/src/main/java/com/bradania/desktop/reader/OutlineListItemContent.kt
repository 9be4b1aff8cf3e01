package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Item content for the outline list: one row per outline entry, captioned with
// the label of the page it points to.
class OutlineListItemContent(
    private val items: List<Any>,
    private val state: ReaderState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry in items must be an OutlineRow; any other element makes this cast throw.
        val row = items[index] as ReaderState.OutlineRow
        val caption = state.pageLabels.cite(row.pageIndex)
        // Keyed on state and row, so the click handler is rebuilt only when either changes, not on
        // every recomposition.
        val click = remember(state, row) { OutlineRowClick(state, row) }
        OutlineRow(
            row.title,
            caption,
            row.depth,
            click,
        )
    }
}
