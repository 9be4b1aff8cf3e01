package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Jumps the reader to the page an outline entry points to. */
internal class OutlineRowClick(
    private val state: ReaderState,
    private val row: ReaderState.OutlineRow,
) : () -> Unit {
    override fun invoke() = state.goToPage(row.pageIndex)
}

/**
 * One clickable outline entry: its [title], indented by [depth] (capped at five levels), and the
 * [caption] of the page it points to.
 */
@Composable
internal fun OutlineRow(title: String, caption: String, depth: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = (12 + 14 * depth.coerceAtMost(5)).dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            // Top-level entries use the larger body style, nested ones the smaller.
            style = if (depth == 0) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
        )
        Text(
            text = caption,
            modifier = Modifier.padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
