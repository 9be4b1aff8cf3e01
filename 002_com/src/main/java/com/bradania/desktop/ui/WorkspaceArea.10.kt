package com.bradania.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * The workspace area where open papers are shown, split into panes when more
 * than one is open. Papers dropped onto it are opened; with no paper open it
 * shows an empty state instead.
 */
@Composable
fun WorkspaceArea(
    workspace: Workspace,
    paneContent: @Composable (OpenPaper, Workspace.Side, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    /** Switch the workspace to the library — the way out of an empty workspace. */
    onShowLibrary: () -> Unit = {},
    /** App-wide "open a file". */
    onAddPaper: () -> Unit = {},
) {
    // Each dropped path is opened in turn, and the drop is always reported as handled; an empty
    // list opens nothing.
    DropTarget(
        onDrop = { paths -> paths.forEach(workspace::open); true },
        modifier = modifier,
    ) {
        // Read outside BoxWithConstraints so the pane list and shelf flag are taken once per
        // composition of the drop target.
        val panes = workspace.panes
        val shelfUp = workspace.shelfShown
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Direction follows the user's layout setting and the available size.
            val direction = WindowLayout.splitDirection(AppPrefs.splitPreference, maxWidth, maxHeight)
            val bothFit = WindowLayout.showsBothPanes(maxWidth, maxHeight, direction)
            // Report how the split is actually shown.
            workspace.splitShownAs = if (direction == SplitDirection.STACKED) {
                Analytics.SplitDirection.VERTICAL
            } else {
                Analytics.SplitDirection.HORIZONTAL
            }
            // Whether the current size has room to show both panes.
            workspace.panesRoomForTwo = bothFit
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the panes whatever height the shelf strip leaves, so the strip
                // keeps its own height below them.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (panes.isEmpty()) {
                        EmptyWorkspace(onShowLibrary)
                    } else {
                        Panes(workspace, panes, paneContent, direction, bothFit)
                    }
                }
                if (shelfUp) OpenShelfStrip(workspace, direction, onAddPaper, workspace.shelfShown)
            }
        }
    }
}

/** Shown when no paper is open; offers a way to the library. */
@Composable
private fun EmptyWorkspace(onShowLibrary: () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            BradaniaIcons.ReadMode,
            contentDescription = null,
            tint = BradaniaColors.onSurfaceMuted,
            modifier = Modifier.size(40.dp),
        )
        Spacer(Modifier.height(BradaniaSpacing.md))
        Text("No paper open", style = MaterialTheme.typography.h2, color = BradaniaColors.onSurface)
        Spacer(Modifier.height(BradaniaSpacing.xs))
        Text(
            "Pick a highlighted paper from the shelf strip above to reopen it, " +
                "or open one of your papers from the library.",
            style = MaterialTheme.typography.caption,
            color = BradaniaColors.onSurfaceMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = BradaniaSpacing.xl),
        )
        Spacer(Modifier.height(BradaniaSpacing.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onShowLibrary) { Text("Open the library", color = BradaniaColors.primary) }
            Spacer(Modifier.width(BradaniaSpacing.sm))
            TextButton(onClick = onShowLibrary) { Text("Reopen last session", color = BradaniaColors.primary) }
        }
    }
}

/** Lays out the open panes; when split, each pane gets a grip to move it. */
@Composable
private fun Panes(
    workspace: Workspace,
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    paneContent: @Composable (OpenPaper, Workspace.Side, Boolean) -> Unit,
    direction: SplitDirection,
    bothFit: Boolean,
) {
    // A lone pane gets no grip, because there is nothing to move it against.
    val split = panes.size > 1
    // Remembered across recompositions; items are identified by pane index.
    val reorder = rememberStripReorder<Int>()
    SplitPanes(direction) {
        panes.forEachIndexed { i, (paper, side) ->
            // The same file can be open in several panes; counting the earlier
            // panes with it keeps each pane's key distinct.
            val occurrence = panes.take(i).count { it.first.file == paper.file }
            // Keyed by file path plus occurrence rather than by index, so a pane's remembered
            // state follows its paper when panes are reordered.
            key(paper.file.path, occurrence) {
                val grip: (@Composable BoxScope.() -> Unit)? = if (split) {
                    { PaneGrip(workspace, reorder, i, side, direction) }
                } else {
                    null
                }
                // Lifted by index, so the pane and its grip both follow the same reorder slot.
                Pane(workspace, paper, side, paneContent, Modifier.liftedIn(reorder, i), bothFit, direction, grip)
            }
        }
    }
}

/** Round close button in a pane's top corner; [left] flips its horizontal offset. */
@Composable
private fun BoxScope.ClosePaneButton(
    left: Boolean,
    onClose: () -> Unit,
) {
    TooltipArea(
        tooltip = { Tooltip("Close this pane") },
        delayMillis = 600,
    ) {
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(x = if (left) 4.dp else (-4).dp, y = 4.dp)
                .size(24.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(BradaniaColors.leaf)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(BradaniaIcons.Close, "Close pane", tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }
}

/**
 * Drag handle in a pane's top corner. It stays faded until hovered, and dragging it carries the
 * pane's paper as an open-paper tab that originates from a pane.
 */
@Composable
private fun BoxScope.PaneGrip(
    workspace: Workspace,
    reorder: StripReorder<Int>,
    child: Int,
    side: Workspace.Side,
    direction: SplitDirection,
) {
    // Faded until the pointer is over it.
    var revealed by remember { mutableStateOf(false) }
    // Fades over 140 ms between full tint and 35% alpha.
    val tint by animateColorAsState(
        if (revealed) BradaniaColors.onSurface else BradaniaColors.onSurface.copy(alpha = 0.35f),
        tween(140),
        label = "grip-tint",
    )
    TooltipArea(
        tooltip = { Tooltip("Drag to move this pane") },
        modifier = Modifier.align(Alignment.TopStart),
        delayMillis = 600,
    ) {
        // Padding keeps the button inside the pane rather than on its edge.
        Box(
            Modifier
                .padding(8.dp)
                .liftedIn<Int>(reorder, child)
                .size(44.dp)
                .onPointerEvent(PointerEventType.Enter) { revealed = true }
                .onPointerEvent(PointerEventType.Exit) { revealed = false }
                .papersDraggable(
                    data = {
                        OpenPaperTab(workspace.panes[child].paper, origin = DragOrigin.PANE)
                    },
                    itemDecoration = DragItemDecoration(selection = 0),
                    onDragStart = {
                        // Only more than one pane can be rearranged.
                        if (workspace.panes.size > 1) {
                            workspace.focusPaper(side)
                        } else {
                            reorder.cancel()
                        }
                    },
                    onDrop = { workspace.adoptDropped(side) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                BradaniaIcons.DragIndicator,
                contentDescription = "Move pane",
                tint = tint,
                modifier = Modifier
                    .size(24.dp)
                    .pointerHoverIcon(PointerIcon.Hand),
            )
        }
    }
}

/** True while a pane grip is being dragged. */
val LocalPaneDragActive = compositionLocalOf { false }
