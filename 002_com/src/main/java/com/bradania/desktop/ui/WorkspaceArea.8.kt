package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.help.HintId

@Composable
private fun PaneHeader(
    workspace: Workspace,
    paper: OpenPaper,
    side: Workspace.Side,
    bothFit: Boolean,
    direction: SplitDirection,
    focused: Boolean,
    grip: (@Composable BoxScope.() -> Unit)?,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                if (focused) MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f) else MaterialTheme.colorScheme.surface,
            ),
    ) {
        // The grip is placed first so the title row is laid over it.
        if (grip != null) grip()
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The title depends on layout direction as well as side and split direction.
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            Text(
                paneTitle(workspace, paper, side, direction, rtl),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (workspace.pagesLinkable) {
                val linked = workspace.twinPageLink.linked
                // The label names the action a click performs, so it is the opposite of the
                // current state.
                val label = Strings.get(if (linked) "reader.pane.unlinkPages" else "reader.pane.linkPages")
                IconTip(label) {
                    PaneHeaderLinkToggle(workspace, label, linked)
                }
            }
            // The toggle stays available while already split, even if both panes no longer fit, so
            // the user can always return to a single pane.
            val canToggleSplit = bothFit || workspace.isSplit()
            // Companion papers never show the split toggle.
            if (canToggleSplit && !paper.isCompanion()) {
                val label = Strings.get(if (workspace.isSplit()) "reader.singlePane" else "reader.dualPane")
                IconTip(label, KeyAction.DUAL_PANE, Modifier.hintAnchor(HintId.TWO_PANES)) {
                    PaneHeaderSplitToggle(workspace, side, label)
                }
            }
            // Choosing the split direction only matters once both sides hold a paper.
            if (workspace.left != null && workspace.right != null) {
                SplitDirectionButton(direction)
            }
            IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
                PaneHeaderCloseButton(workspace, side)
            }
        }
    }
}

/**
 * Static local with a default PaneChrome() when nothing is provided; changing the provided value
 * recomposes the whole subtree below, not only readers.
 */
val LocalPaneChrome: ProvidableCompositionLocal<PaneChrome> = staticCompositionLocalOf { PaneChrome() }
