package com.bradania.desktop.reader

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.export.HandOffButtons
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.LocalPaneChrome
import com.bradania.desktop.ui.PaneChrome
import com.bradania.desktop.ui.help.IconTip

private val READING_ALONE_TOOLS: Set<ToolbarItem> = setOf(ToolbarItem.UNDO, ToolbarItem.REDO)
private val MORE_TOOLS_MAX_WIDTH = 220.dp
private const val MODE_SWITCH_WIDTH_DP = 184f
private val ToolButtonSize = Modifier.size(36.dp)
private val LabelButtonPadding = PaddingValues(horizontal = 6.dp)
private const val FIGURE_PANEL_HINT_FIGURES = 3
private const val HANDWRITING_SEARCH_HINT_PAGES = 3

/**
 * MIN_ZOOM and MAX_ZOOM allow a 24-fold range, from 0.25 to 6.
 */
const val ZOOM_STEP = 1.15f
const val MIN_ZOOM = 0.25f
const val MAX_ZOOM = 6f

/**
 * Toolbar row for the reader. Receives everything via params + callbacks.
 * [onPageTools] opens the page-tools popup.
 */
@Composable
fun ReaderToolbar(
    state: ReaderState,
    sidePanel: Boolean,
    onToggleSide: () -> Unit,
    onGoTo: () -> Unit,
    goToOpen: Boolean,
    onGoToDismiss: () -> Unit,
    onPageTools: () -> Unit,
) {
    // Whether the tools spill over the available width; starts false (everything inline).
    var toolsSpill by remember { mutableStateOf(false) }

    // Row measures its unweighted children first, so the trailing buttons keep their full size and
    // this weighted box gets only the width left over.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Flexible middle area: takes all width the fixed buttons leave.
        BoxWithConstraints(Modifier.weight(1f)) {
            toolbarContent(state, toolsSpill, goToOpen, onGoTo, onGoToDismiss, onPageTools)
        }
        SyncIndicator(state)
        // Export hand-off first, then the function tools; the side panel and chrome stay last.
        HandOffButtons(state)
        ToolbarHintMoments(state, toolsSpill)
        // Figure slot only when a document is open and the slot is offered.
        if (state.document != null && state.figureSlotOffered) FigureSlotButton(state)
        // Translation menu only in PDF mode.
        if (state.document != null && state.mode == ReaderState.Mode.PDF) TranslationMenuButton(state)
        // The PDF choice appears for any open document in every mode, unlike the translation menu.
        if (state.document != null) PdfChoiceButton(state)
        // The side-panel toggle is always shown, even when no document is open.
        IconTip(Strings.get("help.tip.sidePanel")) { ToggleSideButton(onToggleSide, sidePanel) }
        // Chrome buttons — only present when a pane chrome is provided (null chrome = buttons absent).
        LocalPaneChrome.current?.let { chrome -> PaneChromeButtons(chrome) }
    }
    // The divider is emitted after the Row rather than inside it, so it is laid out by the caller
    // and is not one of the toolbar items.
    HorizontalDivider()
}
