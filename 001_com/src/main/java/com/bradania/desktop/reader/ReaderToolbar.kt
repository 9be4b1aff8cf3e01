package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.PaneChrome
import com.bradania.desktop.ui.ToolbarCustomizeDialog
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId

@Composable
private fun PaneChromeButtons(chrome: PaneChrome) {
    // The dual-pane button appears only when secondScreen is non-null; its value is the click
    // handler.
    chrome.secondScreen?.let { open ->
        val label = Strings.get("reader.dualPane")
        IconTip(label, KeyAction.DUAL_PANE, Modifier.hintAnchor(HintId.TWO_PANES)) {
            IconButton(onClick = open) {
                Icon(
                    Icons.Filled.VerticalSplit, contentDescription = label,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
    IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
        IconButton(onClick = chrome.close) {
            Icon(
                Icons.Filled.Close, contentDescription = Strings.get("common.close"),
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Overflow (⋮) menu listing the given toolbar items, plus an entry that opens the
 * toolbar-customize dialog.
 */
@Composable
private fun MoreTools(
    items: List<ToolbarItem>,
    state: ReaderState,
    goTo: GoToPage,
    translationExportOffered: Boolean = false,
) {
    // Whether the ⋮ dropdown is expanded; every row resets it to false on click.
    val open = remember { mutableStateOf(false) }
    // Whether the toolbar-customize dialog is shown; it is opened from the ⋮ menu.
    val customize = remember { mutableStateOf(false) }
    Box {
        IconTip(Strings.get("reader.toolbar.more"), modifier = Modifier.hintAnchor(HintId.TOOLBAR_MORE)) {
            IconButton(onClick = { open.value = true }) {
                Icon(
                    Icons.Filled.MoreVert, contentDescription = Strings.get("reader.toolbar.more"),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // The remembered lambda keeps the same dismiss callback across recompositions instead of
        // allocating a new one each time.
        DropdownMenu(expanded = open.value, onDismissRequest = remember { { open.value = false } }) {
            items.forEach { item ->
                when (item) {
                    is ToolbarItem.Single -> {
                        // Create PDF row; choosing it also closes the ⋮ menu.
                        CreatePdfMenuItem(item.controller, item.definition, state, translationExportOffered) {
                            open.value = false
                        }
                        val def = item.definition
                        // return@forEach skips only this item, like continue. The Create PDF row
                        // above is always emitted, but a hidden Create PDF definition gets no
                        // generic row of its own.
                        if (def.id == CreatePdfItem.ID && !item.controller.visible(def, state)) return@forEach
                        DropdownMenuItem(
                            text = { Text(def.submenuTitle(state)) },
                            onClick = {
                                open.value = false
                                ToolbarMenuActions.moreItemClick(
                                    item = item,
                                    state = state,
                                    goToPage = goTo,
                                )
                            },
                        )
                    }
                    is ToolbarItem.Group ->
                        for (def in item.controller.visible(item.members, state)) {
                            // Group members are flattened into the menu, one row per visible
                            // member, in the order visible() returns them.
                            DropdownMenuItem(
                                text = { Text(def.submenuTitle(state)) },
                                onClick = {
                                    open.value = false
                                    ToolbarMenuActions.groupMemberClick(
                                        member = def,
                                        state = state,
                                    )
                                },
                            )
                        }
                }
            }
            // The customize row always comes last, after every item, and closes the menu before
            // opening the dialog.
            DropdownMenuItem(
                text = { Text(Strings.get("tb.group.ellipsis")) },
                leadingIcon = { Icon(Icons.Filled.Tune, contentDescription = null, modifier = Modifier.size(18.dp)) },
                onClick = {
                    open.value = false
                    customize.value = true
                },
            )
        }
    }
    // The dismiss callback is remembered per reader state.
    if (customize.value) {
        // The dialog sits outside the dropdown, so it stays shown after the customize row has
        // closed the ⋮ menu.
        ToolbarCustomizeDialog(remember(state) { { customize.value = false } })
    }
}

/** Zoom-mode switch (Fit / Width). */
@Composable
private fun ModeSwitch(state: ReaderState, modifier: Modifier = Modifier) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // itemShape(index, count) rounds only the outer ends, so this is the first of 2 and the
        // next is the second; adding a mode means updating every count.
        SegmentedButton(
            selected = state.zoomMode == ZoomMode.Fit,
            onClick = { state.setZoomMode(ZoomMode.Fit) },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            icon = {},
            label = { Text(Strings.get("reader.zoomMode.fit")) },
        )
        SegmentedButton(
            selected = state.zoomMode == ZoomMode.Width,
            onClick = { state.setZoomMode(ZoomMode.Width) },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            icon = {},
            label = { Text(Strings.get("reader.zoomMode.width")) },
        )
    }
}
