package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.Workspace

@Composable
private fun EmptyWorkspace(onShowLibrary: (() -> Unit)?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Caps the text block at 420 dp so lines stay short in wide windows.
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(Strings.get("workspace.empty.title"), style = MaterialTheme.typography.titleLarge)
            Text(
                Strings.get("workspace.empty.body"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // With a null callback the open action is left out, leaving only the title and body.
            if (onShowLibrary != null) {
                TextButton(onClick = onShowLibrary) {
                    Text(
                        Strings.get("workspace.empty.open"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Tabs follow the panes' on-screen order, so the selected index is taken from the sorted list, not
 * from the order passed in.
 */
@Composable
private fun PaneTabs(
    workspace: Workspace,
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    direction: SplitDirection,
) {
    val tabsLabel = Strings.get("workspace.panes.tabs")
    // First pane first, matching the view.
    val shown = panes.sortedBy { if (workspace.isFirstOnScreen(it.second)) 0 else 1 }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // indexOfFirst gives -1 when no shown pane is on the focused side, including when the list is
    // empty; clamping to 0 keeps TabRow's selected index in range.
    val selectedIndex = shown.indexOfFirst { (_, side) -> side == workspace.focused }.coerceAtLeast(0)
    TabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier.semantics { contentDescription = tabsLabel },
    ) {
    }
}
