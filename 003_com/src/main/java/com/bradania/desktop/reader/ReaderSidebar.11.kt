package com.bradania.desktop.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationFilter
import com.bradania.mendeley.annotations.StoredHighlight

/*
 * Builders for the reader sidebar's thumbnail, annotation, history, outline and
 * bookmark lists, and the labels used by their buttons. Declared elsewhere in this
 * file and used here:
 *
 *   private fun annotationsShowHistory(showHistory: MutableState<Boolean>): Boolean
 *   private fun thumbnailKey(it: Int): Any
 *   @Composable private fun thumbnailItem(widthPx: Int, state: ReaderState, scope: LazyItemScope, page: Int)
 *   annotationRowItem, historyRowItem, outlineRowItem, bookmarkPageItem
 */
private fun LazyListScope.addThumbnailItems(state: ReaderState, widthPx: Int) {
    // Keying by page keeps each thumbnail's item state with its page when the list changes.
    items(state.pageCount, key = { thumbnailKey(it) }) { page ->
        thumbnailItem(widthPx, state, this, page)
    }
}

@Composable
private fun RowScope.annotationsToggleLabel(showHistory: MutableState<Boolean>) {
    Icon(
        imageVector = Icons.Outlined.History,
        contentDescription = null,
        modifier = Modifier.size(16.dp).padding(end = 4.dp),
    )
    Text(Strings[if (annotationsShowHistory(showHistory)) "reader.sidebar.historyBack" else "reader.sidebar.history"])
}

// Sort keys for annotation rows: by page, then from the top of the page downwards.
private fun annotationRowPage(it: StoredHighlight): Comparable<*> = it.pageIndex

/**
 * maxOf picks the larger of top and bottom, whichever field holds it. Negating it makes an
 * ascending sort put higher edges first: 700 and 200 become -700 and -200. A highlight with no
 * rects gets 0 and sorts after rects with positive edges on its page.
 */
private fun annotationRowTop(it: StoredHighlight): Comparable<*> =
    -(it.pageRects.firstOrNull()?.let { r -> maxOf(r.top, r.bottom) } ?: 0f)

private fun selectAnnotationFilter(state: ReaderState, it: AnnotationFilter) {
    state.annotationFilter = it
}

private fun annotationRowKey(it: StoredHighlight): Any = it.id

private fun LazyListScope.addAnnotationRowItems(
    rows: List<StoredHighlight>,
    state: ReaderState,
    notes: Map<String, List<com.bradania.mendeley.annotations.Annotation>>,
) {
    // Compose requires unique keys in a lazy list, so two rows sharing an id would throw.
    items(rows, key = { annotationRowKey(it) }) { row -> annotationRowItem(row, state, notes) }
}

private fun historyRowKey(it: AnnotationDocModel.HistoryRow): Any = it.id

private fun LazyListScope.addHistoryItems(
    rows: List<AnnotationDocModel.HistoryRow>,
    state: ReaderState,
) {
    items(rows, key = { historyRowKey(it) }) { row -> historyRowItem(row, state) }
}

private fun LazyListScope.addOutlineItems(state: ReaderState, rows: List<OutlineRow>) {
    // The estimated-outline notice goes above the rows, only when the outline was estimated.
    if (state.outlineEstimated) {
        item {
            Text(
                Strings["reader.outline.estimated"],
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
    // These rows have no key, so their item state follows list position.
    items(rows) { row -> outlineRowItem(row, state) }
}

@Composable
private fun RowScope.bookmarkToggleLabel(state: ReaderState) {
    Text(
        Strings[
            if (state.currentPage in state.bookmarks) "reader.bookmark.remove"
            else "reader.bookmark.add",
        ],
    )
}

private fun bookmarkPageKey(it: Int): Any = it

private fun LazyListScope.addBookmarkItems(pages: List<Int>, state: ReaderState) {
    // A page listed twice would give a duplicate key and throw.
    items(pages, key = { bookmarkPageKey(it) }) { page -> bookmarkPageItem(page, state) }
}
