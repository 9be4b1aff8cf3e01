package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.PaneChrome
import com.bradania.desktop.ui.ToolbarCustomizeDialog
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId

/** Boutons du panneau : ↔ 2 panneaux (si disponible) et fermer. */
@Composable
private fun PaneChromeButtons(chrome: PaneChrome) {
    val second = chrome.secondScreen
    // The dual-pane button appears only when a second screen exists; close is always shown.
    if (second != null) {
        val textDual = Strings.get("reader.dualPane")
        IconTip(textDual, KeyAction.DUAL_PANE, modifier = hintAnchor(Modifier, HintId.TWO_PANES)) {
            dualPaneButtonContent(second, textDual)
        }
    }
    IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
        closePaneButtonContent(chrome)
    }
}

@Composable
private fun MoreTools(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage) {
    // Both flags are remembered so they survive recomposition; they start false, so the menu and
    // dialog start hidden.
    val open = remember { mutableStateOf(false) }
    val customizing = remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the button, so the menu opens next to it rather than at
    // the pane origin.
    Box {
        IconTip(Strings.get("reader.toolbar.more"), modifier = hintAnchor(Modifier, HintId.TOOLBAR_MORE)) {
            moreButtonContent(open)
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            moreMenuContent(state, items, goTo, open, customizing, this)
        }
    }
    // Dialogue « Personnaliser la barre ».
    if (customizing.value) {
        ToolbarCustomizeDialog(onDismiss = { customizeDialogDismiss(state, customizing) })
    }
}

@Composable
private fun ModeSwitch(state: ReaderState, modifier: Modifier = Modifier) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        modeSwitchItems(state, this)
    }
}
