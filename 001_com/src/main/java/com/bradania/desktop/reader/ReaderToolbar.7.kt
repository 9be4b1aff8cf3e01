package com.bradania.desktop.reader

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewSidebar
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.PaneChrome
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs

/** Size modifier shared by every toolbar button. */
private val ToolButtonSize = Modifier.size(BradaniaTheme.Spacing.xLarge)

/**
 * Toggles the sidebar. The icon is mirrored when the sidebar sits before the main area,
 * and tinted with the primary colour while the panel is open.
 */
@Composable
private fun SideToggleButton(onToggleSide: () -> Unit, sidePanel: Boolean) {
    // Read from the preferences on each composition, so the mirroring follows a change to the
    // section order the next time this button recomposes.
    val atStart = ReaderSectionOrder.beforeMain(AppPrefs.readerSectionOrder, ReaderSection.SIDEBAR)
    IconButton(onClick = onToggleSide, modifier = ToolButtonSize) {
        // A horizontal scale of -1 flips the glyph so it points to the side where the sidebar
        // sits. The primary tint marks the panel as open.
        Icon(
            Icons.AutoMirrored.Outlined.ViewSidebar, Strings.get("help.tip.sidePanel"),
            tint = if (sidePanel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.graphicsLayer { scaleX = if (atStart) -1f else 1f },
        )
    }
}

/**
 * Opens the pane; label is the icon's content description.
 */
@Composable
private fun PaneToggleButton(open: () -> Unit, label: String) {
    IconButton(onClick = open, modifier = ToolButtonSize) { Icon(Icons.Outlined.VerticalSplit, label) }
}

/** Closes the pane. */
@Composable
private fun PaneCloseButton(chrome: PaneChrome) {
    IconButton(onClick = chrome.close, modifier = ToolButtonSize) { Icon(Icons.Outlined.Close, Strings.get("common.close")) }
}

/** Opens the "more tools" overflow menu. */
@Composable
private fun MoreToolsButton(open: MutableState<Boolean>) {
    // remember has no key, so this lambda keeps the first open state it captured. Callers must
    // pass the same MutableState for the button's lifetime.
    IconButton(onClick = remember { { open.value = true } }, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.MoreVert, Strings.get("reader.toolbar.moreTools"))
    }
}

/** The buttons of the "more tools" overflow menu. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MoreToolItems(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage, flowRow: FlowRowScope) {
    // Every item except PAGE gets a button here.
    items.filter { it != ToolbarItem.PAGE }.forEach { ToolbarItemButton(it, state, goTo, via = Analytics.Via.MENU) }
}
