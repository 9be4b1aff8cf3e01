/*
 * Draws one clickable entry of a document outline in a lazy list, showing the entry's title
 * indented by depth next to a page label taken from the reader state, and moves the reader to that
 * entry's page when clicked.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class OutlineRowItem(
    private val items: List<ReaderState.OutlineRow>,
    private val state: ReaderState,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within the bounds of items, or the list lookup throws.
        val row = items[index]
        // Start padding is 12 + 14 × depth, so depth 2 gives 40dp and any depth of 5 or more gives
        // 82dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { state.goToPage(row.pageIndex) }
                // Indentation grows with the outline depth, capped at five levels.
                .padding(
                    start = (12 + 14 * row.depth.coerceAtMost(5)).dp,
                    top = 6.dp,
                    end = 12.dp,
                    bottom = 6.dp,
                ),
        ) {
            // The weight lets the title fill the remaining width so the page label keeps its own
            // width, and long titles stop after two lines with an ellipsis.
            Text(
                text = row.title,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = if (row.depth == 0) {
                    // Only top-level entries at depth 0 get the larger body style.
                    MaterialTheme.typography.bodyMedium
                } else {
                    MaterialTheme.typography.bodySmall
                },
            )
            Text(
                text = state.pageLabels.cite(row.pageIndex),
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
