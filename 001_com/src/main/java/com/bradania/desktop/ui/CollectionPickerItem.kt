/*
 * Renders one row of a lazy list of folders: the element at the given index is shown as its name,
 * in full-width text that hands that folder to the pick callback when clicked.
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
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteFolder

/**
 * The element at index must be a RemoteFolder. An index outside items, or any other element type,
 * throws before anything is drawn.
 */
private class CollectionPickerItem(private val items: List<*>, private val onPick: (RemoteFolder) -> Unit) { @Composable fun invoke(scope: LazyItemScope, index: Int) { val f = items[index] as RemoteFolder
                                            // Because clickable comes before padding, the tap
                                            // target includes the 4 dp sides and 10 dp top and
                                            // bottom padding, not just the glyphs.
                                            Text(
            f.name,
            Modifier
                .fillMaxWidth()
                .clickable { onPick(f) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
                                                          } }
