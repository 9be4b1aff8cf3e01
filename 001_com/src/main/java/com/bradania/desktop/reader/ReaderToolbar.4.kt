package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId

// Starts the hint effects for the toolbar: the more-tools hint, the figure
// panel hint, the handwriting search hint and the sync conflict hint.
@Composable
private fun ToolbarHintMoments(
    state: ReaderState,
    toolsSpill: Boolean,
) {
    // A too-narrow window folds tools behind the More chip; the hint is only
    // offered once the reader basics hint is done.
    if (toolsSpill) {
        // Keyed on Unit, this runs once each time toolsSpill turns true, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            // READER_BASICS is checked only when the effect starts, so finishing it later offers
            // nothing until the tools spill again.
            if (HintCenter.isDone(HintId.READER_BASICS)) HintCenter.offer(HintId.TOOLBAR_MORE)
        }
    }
    // The figure panel hint, once at least three figures are on offer.
    if (state.figureSlotOffered && state.figureSlot.figures.size >= 3) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.FIGURE_PANEL) }
    }
    // Handwriting search, once recognition has run over more than three pages.
    if (DesktopHandwriting.available && DesktopHandwriting.pagesRead > 3) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.HANDWRITING_SEARCH) }
    }
    // Any highlight with a sync conflict brings up the conflict hint.
    val conflict = state.annotations.highlights.any { it.conflictKind != null }
    // The scan reruns on each recomposition, but the effect starts only when conflict turns true.
    if (conflict) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.SYNC_CONFLICT) }
    }
}
