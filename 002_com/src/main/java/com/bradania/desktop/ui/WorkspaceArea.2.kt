package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.reader.ReorderTarget

/** Renders the open panes: split when both fit, otherwise two panes behind one tab strip. */
@Composable
private fun Panes(
    workspace:    Workspace,
    panes:        List<Pair<OpenPaper, Workspace.Side>>,
    paneContent:  @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    direction:    SplitDirection,
    bothFit:      Boolean,
) {
    // Below the width that fits both panes, a split can no longer show them
    // side by side. Instead one tabbed strip switches between the two, so
    // neither pane is ever half off screen.
    if (panes.size == 2 && !bothFit) {
        Column(Modifier.fillMaxSize()) {
            PaneTabs(workspace, panes, direction)
            // The focused side's pane is shown. If neither pane's side is focused, the first pane
            // is shown.
            val (paper, side) = panes.firstOrNull { it.second == workspace.focused } ?: panes.first()
            // Keyed on the paper *and* its side.
            key(paper.file.path, side) {
                // weight(1f) gives the pane all the height the tab strip leaves.
                Pane(workspace, paper, side, paneContent, Modifier.weight(1f).fillMaxWidth(), bothFit, direction)
            }
        }
        // Returning here keeps the split layout below from also being composed.
        return
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val panesAndWidths =
        panes.map { (paper, side) -> paper to side }
        // Only a STACKED layout reorders in parallel mode, and each swap goes through
        // workspace.swapPanes.
        val reorder = rememberStripReorder<Int>(
            panesAndWidths, spacing = 0.dp,
            onSwap = workspace::swapPanes,
            tolerance = 0.12f, parallel = direction == SplitDirection.STACKED
        )

        // Every size change is passed to reorder.measure, so the strip works from the box's
        // current size.
        Box(Modifier.fillMaxSize().onSizeChanged(reorder.measure)) {
            reorder.withChildren(Modifier.fillMaxSize()) {
                panes.forEachIndexed { index, (paper, side) ->
                    key(paper.file.path, side) {
                        // Keyed on the paper and its side, so a pane's state
                        // follows it across a swap.
                        Pane(workspace, paper, side, paneContent, Modifier.fillMaxSize(), /* one bounded slot; the viewer fits it itself */ true, direction, Modifier.liftedIn(reorder, index))
                    }
                }
            }
            // The grip is built with the first pane's side.
            reorder.Draggable(Modifier.fillMaxSize()) { child -> PaneGrip(workspace, reorder, child, panes.first().second, direction) }
        }
    }
}

@Composable
private fun BoxScope.PaneGrip(
    workspace: Workspace,
    reorder: StripReorder<Int>,
    child: Int,
    side: Workspace.Side,
    direction: SplitDirection,
) = SwapGrip(reorder, child, direction == SplitDirection.STACKED,
    swapped = { workspace.swapped },
    swap = { workspace.swapPanes() },
    target = ReorderTarget.PANES,
    selectFirst = { workspace.selectPane(side) },
    selectSecond = { workspace.selectPane(side) })

/**
 * The lambda form of graphicsLayer is read when the layer updates, so the lifted pane's offset can
 * change without recomposing the pane.
 */
fun <K : Any> Modifier.liftedIn(reorder: StripReorder<K>, key: K): Modifier =
    graphicsLayer { reorder.liftedOrigin(key, translationX) }
