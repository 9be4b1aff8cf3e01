package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.zotero.zotero.ZoteroClient

/**
 * One row of the collection picker list: shows the folder at the given index
 * and hands it to [onPick] when clicked.
 */
class CollectionPickerItem(
    private val items: List<ZoteroClient.RemoteFolder>,
    private val onPick: (ZoteroClient.RemoteFolder) -> Unit,
) {

    /**
     * Unused receiver slot keeps the signature of a lazy-list item body; the index must be below
     * items.size or the lookup throws.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope, it: Int) {
        // Captured once so the click handler passes the same folder that was drawn.
        val folder = items[it]
        Text(
            text = folder.name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(folder) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
