/*
 * Draws the folder at a given list index as a full-width text row, and clicking the row passes
 * that folder to the onPick callback.
 */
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

import com.bradania.mendeley.mendeley.MendeleyClient

/** One clickable folder row of the collection picker list. */
class CollectionPickerItem(
    private val items: List<MendeleyClient.RemoteFolder>,
    private val onPick: (MendeleyClient.RemoteFolder) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is looked up directly in items, so it must fall within the same list the lazy
        // list was built from.
        val folder = items[index]
        // clickable comes before padding, so the padded space around the text is part of the click
        // area.
        Text(
            folder.name,
            Modifier.fillMaxWidth().clickable { onPick(folder) }.padding(horizontal = 4.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
