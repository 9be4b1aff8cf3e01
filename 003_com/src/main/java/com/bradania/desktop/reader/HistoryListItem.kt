/*
 * Draws one annotation history entry as a full-width row: a bold action label from historyAction,
 * an optional summary clipped to two lines, and a muted meta line. Clicks go through a
 * HistoryPageClick built from the row and reader state, and restorable entries also get a trailing
 * button that passes the row id to state.restoreFromHistory.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.AnnotationDocModel

/**
 * Row inside the annotation history list.
 */
@Composable
internal fun LazyItemScope.HistoryListItem(state: ReaderState, row: AnnotationDocModel.HistoryRow) {
    // Clicking is enabled only when the entry has a page, so entries without one ignore clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = row.page != null) { HistoryPageClick(row, state)() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column the leftover width, which keeps the restore button at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                historyAction(row),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            row.displaySummary?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Page label, timestamp and actor, skipping the missing ones
            val meta = listOfNotNull(
                row.page?.let { p -> state.pageLabels.short(p - 1) },
                row.at.take(16).replace('T', ' '),
                row.actor.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // The meta line treats row.page as one-based, cuts the timestamp to 16 characters with
            // 'T' shown as a space, and drops a blank actor.
            Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        if (row.restorable) {
            TextButton(onClick = { state.restoreFromHistory(row.id) }) { Text(Strings.get("reader.history.restore")) }
        }
    }
}
