package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

@Composable
private fun OutlineList(state: ReaderState) {
    // Load the outline whenever the open document changes.
    val document = state.document
    LaunchedEffect(document) { state.loadOutline() }
    val rows = state.outline
    when {
        // Null means the outline has not loaded yet, while an empty list means the document has no
        // outline, so each gets its own message.
        rows == null -> Empty(Strings.get("reader.outline.loading"))
        rows.isEmpty() -> Empty(Strings.get("reader.outline.none"))
        else -> LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by position because titles and pages may repeat, and LazyColumn
            // throws on duplicate keys.
            itemsIndexed(rows, key = { index, _ -> index }) { index, row ->
                val active = index == state.outlineActiveIndex
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { state.goTo(row.pageIndex) }
                        .background(if (active) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                        .padding(start = (8 + row.depth * 14).dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        row.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // Page indexes are zero-based, so page 0 is shown as "1".
                    Text((row.pageIndex + 1).toString(), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
private fun BookmarkList(state: ReaderState) {
    // Sorting lists bookmarks in page order, whatever order they were added in.
    val pages = state.bookmarks.sorted()
    Column(Modifier.fillMaxSize()) {
        // With no argument this toggles the page currently shown, matching the label below.
        TextButton(onClick = { state.toggleBookmark() }, modifier = Modifier.padding(horizontal = 4.dp)) {
            Icon(
                if (state.bookmarked()) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (state.bookmarked()) {
                    Strings.get("reader.bookmark.remove", (state.pageIndex + 1).toString())
                } else {
                    Strings.get("reader.bookmark.add", (state.pageIndex + 1).toString())
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
        HorizontalDivider()
        if (pages.isEmpty()) {
            Empty(Strings.get("reader.bookmarks.none"))
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // The page number is the key, so each page must appear only once in the bookmarks.
                items(pages, key = { it }) { page ->
                    Row(Modifier.fillMaxWidth().clickable { state.goTo(page) }.padding(horizontal = 8.dp, vertical = 6.dp)) {
                        Text(
                            Strings.get("reader.page.edit.title", (page + 1).toString()),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Toggling an already bookmarked page removes it, which is what this
                        // delete button relies on.
                        TextButton(onClick = { state.toggleBookmark(page) }) {
                            Text(Strings.get("common.delete"), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
