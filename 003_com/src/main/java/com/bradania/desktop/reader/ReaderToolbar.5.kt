package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId

// Offers the help hints that belong to the toolbar's moments.
@Composable
private fun ToolbarHintMoments(state: ReaderState, toolsSpill: Boolean) {
    // When the tools spill over, offer the toolbar-more hint once the reader basics hint is done.
    if (toolsSpill) {
        // Keyed on Unit, this check runs once each time the tools start spilling, so finishing the
        // basics hint later goes unnoticed until they spill again.
        LaunchedEffect(Unit) {
            if (HintCenter.isDone(HintId.READER_BASICS)) {
                HintCenter.offer(HintId.TOOLBAR_MORE)
            }
        }
    }
    // Three or more offered figures → the figure panel hint.
    if (state.figureSlotOffered && state.figureSlot.figures.size >= 3) {
        // Each effect below likewise fires once when its condition becomes true, and again only
        // after it turns false and back.
        LaunchedEffect(Unit) { HintCenter.offer(HintId.FIGURE_PANEL) }
    }
    // Handwriting read on more than three pages → the handwriting search hint.
    if (DesktopHandwriting.available && DesktopHandwriting.pagesRead > 3) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.HANDWRITING_SEARCH) }
    }
    // Any highlight with a conflict kind → the conflict hint.
    if (state.annotations.highlights.any { it.conflictKind != null }) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.SYNC_CONFLICT) }
    }
}
