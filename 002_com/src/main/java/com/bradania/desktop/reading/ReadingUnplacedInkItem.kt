/*
 * Shows one unplaced ink note as a row, with its page and place labels on the left and, when the
 * note has a page index, a button on the right that dismisses and then opens that page. A divider
 * follows the row. Labels and the index come from ReadingUnplacedInk helpers using
 * DesktopUnplacedInkLabels, and any null value leaves out its element.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.zotero.reading.ReadingUnplacedInk

@Composable
internal fun unplacedInkItem(
    item: ReadingUnplacedInk.Note,
    onDismiss: () -> Unit,
    onOpenPage: (Int) -> Unit,
) {
    val pageLabel = ReadingUnplacedInk.pageLabel(item, DesktopUnplacedInkLabels)
    val placeLabel = ReadingUnplacedInk.placeLabel(item, DesktopUnplacedInkLabels)
    val pageIndex = ReadingUnplacedInk.pdfPageIndex(item)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            pageLabel?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            placeLabel?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 4,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // With a null index no button is drawn, so the note shows only its labels.
        pageIndex?.let { index ->
            OutlinedButton(
                onClick = remember(onDismiss, onOpenPage, index) {
                    {
                        // onDismiss runs before onOpenPage receives the same index the button was
                        // built with.
                        onDismiss()
                        onOpenPage(index)
                    }
                },
            ) {
                Text("Open page")
            }
        }
    }
    // Emitted after the Row, in the caller's layout, so it separates consecutive items.
    HorizontalDivider()
}
