package com.bradania.desktop.reader

import androidx.compose.foundation.layout.FlowRowScope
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.PaneChrome
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.ui.AppPrefs

// Side panel toggle. The sidebar glyph is mirrored through Modifier.graphicsLayer
// when the sidebar section is placed before the main section.
@Composable
private fun PanelToggle(sidePanel: Boolean, onToggleSide: () -> Unit) {
    IconButton(onClick = onToggleSide, modifier = ToolButtonSize) {
        val atStart = ReaderSectionOrder.beforeMain(AppPrefs.readerSectionOrder, ReaderSection.SIDEBAR)
        // Primary tint marks the side panel as open. Otherwise it uses the neutral icon colour.
        val tint =
            if (sidePanel) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        // scaleX -1 flips the glyph horizontally about the layer's centre, so it stays in place
        // but faces the other side. AutoMirrored icons also flip in right-to-left layouts, so
        // there the two flips cancel.
        val mirror = Modifier.graphicsLayer { scaleX = if (atStart) -1f else 1f }
        Icon(Icons.AutoMirrored.Outlined.ViewSidebar, Strings.get("help.tip.sidePanel"), mirror, tint)
    }
}

@Composable
private fun SplitButton(label: String, open: () -> Unit) {
    IconButton(onClick = open, modifier = ToolButtonSize) {
        // The label doubles as the icon's accessibility description.
        Icon(Icons.Outlined.VerticalSplit, label)
    }
}

// Closes the pane through the chrome's close action.
@Composable
private fun CloseSplitButton(chrome: PaneChrome) {
    IconButton(onClick = chrome.close, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.Close, Strings.get("reader.close"))
    }
}

// Opens the More tools menu.
@Composable
private fun MoreToolsButton(open: MutableState<Boolean>) {
    IconButton(onClick = { open.value = true }, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.MoreVert, Strings.get("reader.more"))
    }
}

// PAGE is left out of the More menu.
@Composable
private fun FlowRowScope.MoreToolItems(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage) =
    items.filterNot { it == ToolbarItem.PAGE }.forEach {
        // Items tapped here are reported with Via.MENU, not as toolbar taps.
        ToolbarItemButton(it, state, goTo, Analytics.Via.MENU)
    }

// Closes the More menu and starts the reading guide from it.
private fun dismissGuideMenu(guide: ReadingGuideSession, open: MutableState<Boolean>) {
    // The menu is closed before show runs, so it is already hidden even if show throws.
    open.value = false
    guide.show(GuideVia.MENU)
}
