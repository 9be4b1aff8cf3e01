package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.StoredHighlight
import kotlin.math.max

@Composable
private fun NoteLine(state: ReaderState, note: StoredHighlight) {
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .clickable {
                state.goToPage(note.pageIndex)
                // A note with no rects scrolls with a null offset rather than being skipped.
                val location = note.pageRects.firstOrNull()
                // Scroll to the lower edge of the note's first rect on its page.
                state.scrollTo(note.pageIndex, location?.let { max(it.top, it.bottom) })
                // The note opens only after the page change and scroll have been requested.
                state.showNote(note.id)
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.StickyNote2,
            contentDescription = Strings.get("reader.kind.note"),
            modifier = Modifier.padding(top = 1.dp).size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            note.text?.ifBlank { null } ?: Strings.get("reader.note.empty"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontStyle = FontStyle.Italic,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun HistoryList(state: ReaderState) {
    val items = state.history
    if (items.isEmpty()) {
        Empty(Strings.get("reader.history.empty"))
        return
    }
    // Newest first. A click jumps to the change's page and rect.
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows run newest first; asReversed is a reversed view, not a copy. LazyColumn keys must
        // be unique, so two changes with the same timestampMs in one history are not allowed.
        items(items.asReversed(), key = { it.timestampMs }) { item ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = item.hasJump) {
                        // Rows with hasJump but no page still do nothing; a missing rect still
                        // jumps to the page but passes a null offset.
                        val page = item.page ?: return@clickable
                        state.goToPage(page)
                        // Taking the larger of top and bottom lands on the same edge whichever
                        // field holds the bigger value.
                        state.scrollTo(page, item.rect?.let { max(it.top, it.bottom) })
                    }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        historyAction(item),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        bradaniaMediumTime(item.timestampMs),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                annotationHistoryQuote(item)?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall.copy(fontStyle = FontStyle.Italic),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            HorizontalDivider()
        }
    }
}

/** Localized action line for one change. */
private fun historyAction(item: AnnotationDocModel.HistoryRow): String {
    // Any action not listed is shown with the "updated" label.
    val key = when (item.action) {
        "created" -> "reader.history.created"
        "updated" -> "reader.history.updated"
        "deleted" -> "reader.history.deleted"
        "restored" -> "reader.history.restored"
        "conflictKeptLocal" -> "reader.history.conflictLocal"
        "conflictKeptRemote" -> "reader.history.conflictRemote"
        "syncedFromRemote" -> "reader.history.synced"
        "undid" -> "reader.history.undid"
        "redid" -> "reader.history.redid"
        else -> "reader.history.updated"
    }
    // An unknown kind yields null and is left out of the line.
    val kind = when (item.kind) {
        "highlight" -> Strings.get("reader.highlight")
        "underline" -> Strings.get("reader.underline")
        "sticky_note" -> Strings.get("reader.kind.note")
        else -> null
    }
    // listOfNotNull drops a null kind, so there is no trailing separator. A "created" highlight
    // gives "<created> · <highlight>", and an unknown kind gives just "<created>".
    return listOfNotNull(Strings.get(key), kind).joinToString(" · ")
}
