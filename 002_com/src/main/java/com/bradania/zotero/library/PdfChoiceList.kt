/*
 * Shows a dropdown of PDF attachment options and puts a check mark beside each option whose key
 * equals currentKey. The caller owns the expanded flag, so the menu closes only when the caller
 * reacts to onDismiss. Any click calls onDismiss first, and onChoose then runs only for an option
 * that is not checked.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun PdfChoiceList(
    options: List<PdfAttachmentChoice.Option>,
    currentKey: String?,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onChoose: (PdfAttachmentChoice.Option) -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        options.forEach { option ->
            val selected = option.key == currentKey
            DropdownMenuItem(
                text = { Text(option.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                onClick = {
                    onDismiss()
                    // Picking the already selected option only closes the menu.
                    if (!selected) onChoose(option)
                },
                leadingIcon = {
                    if (selected) {
                        Icon(Icons.Outlined.Check, contentDescription = null)
                    } else {
                        // This blank space is as wide as the default 24dp icon, so unchecked
                        // titles line up with checked ones.
                        Spacer(Modifier.size(24.dp))
                    }
                },
            )
        }
    }
}
