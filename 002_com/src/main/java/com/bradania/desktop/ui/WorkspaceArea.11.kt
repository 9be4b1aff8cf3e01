package com.bradania.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * Content of the panes box: lays the open [panes] out in a split along [direction], one pane alone
 * when only one is open.
 */
@Composable
private fun BoxWithConstraintsScope.PanesContent(
    direction: SplitDirection,
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    workspace: Workspace,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    bothFit: Boolean,
) {
    // Room along the split axis, in dp.
    val room  = direction.shared(maxWidth.value, maxHeight.value)
    // Per-pane minimum along the split axis; the clamp reserves it on each side.
    val minSide = WindowLayout.paneMinDp(direction)
    // Only exactly two panes split; one pane, or none, lays out unsplit.
    val split = panes.size == 2
    // Live reorder state for the pane strip, tied to this composition's coroutine scope.
    val scope = rememberCoroutineScope()
    // Keyed on scope, so the reorder state lives across recompositions. The lambda reads the e-ink
    // preference each time it runs, so a change to it applies without rebuilding the state.
    val reorder = remember(scope) { StripReorder<Int>(scope) { !AppPrefs.einkOptimized } }

    // The stored split fraction, clamped so that neither pane drops below its minimum.
    val clampFraction = WindowLayout.clampFraction(
        AppPrefs.paneSplitFraction, room, minSide, minSide,
    )

    // The dividing line stays within the clamped fraction. Dragging it stores the new fraction,
    // and a reset stores 0.5.
    SplitLayout(
        direction = direction,
        split     = split,
        leadingMinDp  = minSide.dp,
        trailingMinDp = minSide.dp,
        fraction  = clampFraction,
        onFraction = AppPrefs::updatePaneSplitFraction,
        onReset   = { AppPrefs.updatePaneSplitFraction(0.5f) },  // back to an equal split
        reversed  = workspace.swapped,  // mirror the panes when the workspace is swapped
        modifier  = Modifier.fillMaxSize(),
        reorder   = reorder,
        content   = {
            PanesSplitContent(panes, split, workspace, paneContent, reorder, bothFit, direction)
        },
    )
}

/** Raises the lifted item of [reorder] with a shadow; every other item stays flat. */
private fun <K> GraphicsLayerScope.liftedShadow(reorder: StripReorder<K>, key: K) {
    // The shadow is in dp and is converted with the layer's density. Only the item whose key
    // matches the lifted one casts it.
    shadowElevation = if (reorder.lifted == key) LIFTED_ELEVATION.toPx() else 0f
}

/** Disposes the failure banner's guide tally when the banner leaves the composition. */
private fun DisposableEffectScope.openFailureBannerOnDispose(
    tally: Analytics.OpenGuideTally?,
): DisposableEffectResult = onDispose { tally?.resolveOrDrop() }

/** Records the user's guide choice in the tally, if there is one. */
private fun openFailureBannerTally(
    tally: Analytics.OpenGuideTally?,
    choice: Analytics.OpenGuideChoice,
) {
    // Does nothing when the banner has no tally.
    tally?.choose(choice)
}

/** Closes the "where is the file" question and remembers the answer. */
private fun openFailureBannerAnswer(
    askingWhere: MutableState<Boolean>,
    answered: MutableState<Analytics.OpenGuideChoice>,
    choice: Analytics.OpenGuideChoice,
) {
    // Hide the question before storing the chosen answer.
    askingWhere.value = false
    answered.value = choice
}

/**
 * Leaves WebDAV setup, then retries the failed open.
 */
private fun openFailureBannerRetry(
    workspace: Workspace,
    settingUpWebDav: MutableState<Boolean>,
) {
    settingUpWebDav.value = false
    // Try the failed open again.
    workspace.retryFailed()
}

/** The accessible name a screen reader reads for a pane tab. */
private fun SemanticsPropertyReceiver.paneTabDescription(label: String) {
    contentDescription = label
}

/** One tab per shown pane; selecting a tab focuses that pane. */
@Composable
private fun PaneTabItems(
    shown: List<Pair<OpenPaper, Workspace.Side>>,
    workspace: Workspace,
    direction: SplitDirection,
    rtl: Boolean,
) {
    for ((paper, side) in shown) {
        // A tab shows as selected when its side is the focused side.
        Tab(
            selected = workspace.focused == side,
            onClick = { workspace.focused = side },
            text = {
                Text(
                    paneTitle(workspace, paper, side, direction, rtl),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}

/** The pane body, taking the remaining height of the pane column. */
@Composable
private fun ColumnScope.paneContentSlot(
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    paper: OpenPaper,
    side: Workspace.Side,
) {
    // Weight 1 gives the body all height the fixed children of the column leave over.
    paneContent(paper, side, Modifier.weight(1f).fillMaxWidth())
}
