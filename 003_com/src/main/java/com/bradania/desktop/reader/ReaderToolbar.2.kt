package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.ToolbarCustomizeDialog
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId

// Overflow button with a menu of toolbar tools, plus the toolbar customization dialog.
@Composable
private fun MoreTools(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage) {
    var open by remember { mutableStateOf(false) }
    var customize by remember { mutableStateOf(false) }
    Box {
        IconTip(
            Strings.get("reader.toolbar.more"),
            modifier = Modifier.hintAnchor(HintId.TOOLBAR_MORE),
            content = {
                IconButton(onClick = { open = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreHoriz,
                        contentDescription = Strings.get("reader.toolbar.more"),
                    )
                }
            },
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { item ->
                TopToolsDropdownItem(item, state, goTo) { open = false }
            }
            DropdownMenuItem(
                text = { Text(Strings.get("reader.toolbar.customize")) },
                onClick = { open = false; customize = true },
            )
        }
    }
    // The dialog stays shown until its dismiss callback clears the flag.
    if (customize) {
        ToolbarCustomizeDialog(
            onDismiss = { customize = false },
        )
    }
}

// Segmented control that switches the reader's viewer mode.
@Composable
private fun ModeSwitch(state: ReaderState, modifier: Modifier = Modifier) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // Button order follows ViewerMode.entries, and itemShape gets each index with the total
        // count so only the first and last segments get rounded outer ends.
        ViewerMode.entries.forEachIndexed { i, mode ->
            SegmentedButton(
                selected = state.viewerMode == mode,
                onClick = { state.viewerMode = mode },
                shape = SegmentedButtonDefaults.itemShape(i, ViewerMode.entries.size),
            ) {
                // The label key is built from the enum constant's name, so renaming a ViewerMode
                // constant changes which string is looked up.
                Text(Strings.get("${mode.name}.label"), fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
