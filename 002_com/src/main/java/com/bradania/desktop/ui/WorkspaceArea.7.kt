package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaneHost
import com.bradania.desktop.workspace.Workspace

/** Swap/close actions for a bare pane, which has no [PaneHeader] to host them; null for any other pane. */
private val LocalPaneChrome = compositionLocalOf<PaneChrome?> { null }

/** One pane: a full-height column with an optional header above the paper's content, which gets the pane's
 *  [PaneHost] and chrome through composition locals. */
@Composable
private fun Pane(
    workspace: Workspace,
    paper: OpenPaper,
    side: Workspace.Side,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    modifier: Modifier,
    bothFit: Boolean,
    direction: SplitDirection,
    grip: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Focus is reported only in a split; a lone pane is never marked focused.
    val focused = workspace.focused == side && workspace.isSplit()
    // Keyed on workspace and side, so the same host is kept across recompositions until either
    // changes.
    val host = remember(workspace, side) { PaneHost(workspace, side) }
    // A pane is bare only when the workspace is unsplit and the paper is not a companion.
    val bare = !workspace.isSplit() && !paper.isCompanion()
    val chrome = if (bare) {
        // The close action is always offered, but swap only when both docks fit.
        PaneChrome(
            onSwap = if (bothFit) remember(workspace, side) { { workspace.toggleSplit(side) } } else null,
            onClose = remember(workspace, side) { { workspace.close(side) } },
        )
    } else null
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A bare pane has no header; its swap/close are offered through LocalPaneChrome instead.
        if (!bare) PaneHeader(workspace, paper, side, bothFit, direction, focused, grip)
        // Non-bare panes provide null chrome, so their content never sees an outer pane's
        // swap/close.
        CompositionLocalProvider(LocalPaneHost provides host, LocalPaneChrome provides chrome) {
            // The content takes the remaining height of the pane's column.
            paneContent(paper, side, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

/** A pane's header: type/tabs and a dropdown with Close. In a split, the dropdown also offers Move and, only when
 *  both docks fit, Swap. */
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
    val split = workspace.isSplit()
    CompactSurfaceHeader(
        // Only a split pane's heading names the pane and the paper at that side.
        headingOverride = if (split) paneHeading(workspace, paper, side) else null,
        onBack = null,
        menu = {
            HeaderOverflowMenu {
                if (split) {
                    DropdownMenuItem(text = { Text("Move to ${if (direction == SplitDirection.Horizontal) "right" else "bottom"}") },
                        onClick = { close(); workspace.move(side, if (side == Workspace.Side.Leading) Workspace.Side.Trailing else Workspace.Side.Leading) })
                    if (bothFit) DropdownMenuItem(text = { Text("Swap panes") },
                        onClick = { close(); workspace.swap() })
                    HorizontalDivider()
                }
                // Close is offered whether or not the workspace is split.
                DropdownMenuItem(text = { Text("Close") }, onClick = { close(); workspace.close(side) })
            }
        },
    )
}
