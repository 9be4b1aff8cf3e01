package com.bradania.desktop.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.reading.ReadingUnplacedInk

/**
 * Lists ink notes that could not be placed on a page; each row gets the page-opening and dismiss
 * callbacks, and the dialog dismisses itself once the list is empty.
 *
 * Nothing opens it: the first commit names no place or entry for it, and the core's placement
 * (bradania_ink_place) answers null, so the Reading view places its ink itself
 * (ReadingInkPlacement.natively), which lists no unplaced ink.
 */
@Composable
fun ReadingUnplacedInkDialog(
    notes: List<ReadingUnplacedInk.Note>,
    onOpenPage: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Once no notes are left there is nothing to explain, so the dialog
    // closes itself instead of showing an empty list.
    LaunchedEffect(notes.isEmpty()) {
        // The effect is keyed on emptiness, so it reruns only when the list becomes empty or
        // non-empty, not on every change of contents.
        if (notes.isEmpty()) onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(Strings.get("common.close")) }
        },
        title = { Text(Strings.get("reader.ink.unplaced.title")) },
        text = {
            Column(
                modifier = Modifier.widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = Strings.get("reader.ink.unplaced.explanation"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The height cap keeps a long list scrolling inside the dialog instead of
                // stretching it past the window.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Keying by id keeps each row's state attached to its note as notes are
                    // removed; ids must be unique, since duplicate keys make the lazy list throw.
                    items(notes, key = { it.id }) { note ->
                        unplacedInkItem(
                            item = note,
                            onDismiss = onDismiss,
                            onOpenPage = onOpenPage,
                        )
                    }
                }
            }
        },
    )
}
