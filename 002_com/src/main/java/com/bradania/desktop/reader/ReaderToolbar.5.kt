package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.help.HintId

// Offers the toolbar hints, depending on the reader state.
@Composable
private fun ToolbarHintMoments(state: ReaderState, toolsSpill: Boolean) {
    // Each effect runs once when its condition turns true, and again if it flips off and on;
    // READER_BASICS is checked only at that moment.
    if (toolsSpill) LaunchedEffect(Unit) {
        if (HintCenter.isDone(HintId.READER_BASICS)) HintCenter.offer(HintId.TOOLBAR_MORE)
    }
    val manyFigures = state.figureSlotOffered && state.figureSlot.figures.size >= 3
    if (manyFigures) LaunchedEffect(Unit) { HintCenter.offer(HintId.FIGURE_PANEL) }
    // Needs at least four pages read.
    val handwritingRead = DesktopHandwriting.available && DesktopHandwriting.pagesRead > 3
    if (handwritingRead) LaunchedEffect(Unit) { HintCenter.offer(HintId.HANDWRITING_SEARCH) }
    val conflict = state.annotations.highlights.any { it.conflictKind != null }
    if (conflict) LaunchedEffect(Unit) { HintCenter.offer(HintId.SYNC_CONFLICT) }
}
