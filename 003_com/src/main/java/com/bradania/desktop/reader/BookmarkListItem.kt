/*
 * Draws one bookmark row for a lazy list: a small tinted bookmark icon beside a page label, and
 * clicking anywhere on the row moves the shared reader state to that page. The page comes from the
 * items list at the given index, so every item must be a Number holding a zero-based page index.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

class BookmarkListItem(
    private val items: List<Any?>,
    private val state: ReaderState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-Number item throws ClassCastException, and toInt truncates, so 3.7 becomes page 3.
        val page = (items[index] as Number).toInt()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { state.goToPage(page) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Bookmark,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.secondary,
            )
            // Shows the page one-based; for example, index 0 in a 12-page document passes 1 and 12
            // to the string.
            Text(
                text = Strings["reader.page", page + 1, state.pageCount],
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
