package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.export.HandOffButtons
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.LocalPaneChrome
import com.bradania.desktop.ui.PaneChrome
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId

/**
 * The document toolbar — tool, mode and view controls for the open
 * document in a width-measured area, followed by the sync indicator,
 * hand-off buttons, the side-panel toggle and, inside a pane, the pane's
 * own buttons.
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
    // Written from inside the measured area and read by ToolbarHintMoments outside it. It starts
    // false and follows the width one composition late, because SideEffect runs after composition
    // is applied.
    var toolsSpill by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes this box take only the width left after the trailing buttons, so maxWidth
        // measures the room the tools really get.
        BoxWithConstraints(Modifier.weight(1f)) {
            // Below 184dp the mode switch goes compact. Zoom and page navigation need both flags,
            // and since 184 is under 220, both hold only below 184dp.
            val fitCompact = maxWidth < MODE_SWITCH_WIDTH_DP.dp
            // Below 220dp the tools count as spilling, which is the signal passed on to the hint
            // moments.
            val compactByWidth = maxWidth < MORE_TOOLS_MAX_WIDTH
            // Reported to the hint moments outside the measured area.
            SideEffect { toolsSpill = compactByWidth }
            Row(Modifier.padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                ReaderViewModesButton(state)
                IconTip(Strings.get("help.tip.readingMode"), KeyAction.READING_MODE) {
                    FlatButton(
                        onClick = { state.toggleReadingMode() },
                        enabled = state.document != null,
                        accent = state.readingMode,
                        compact = true,
                    ) { Text("📖") }
                }
                ViewMenuButton(state)
                ThemeToggleButton()
                if (state.document != null) LayoutMenuButton(state)
                if (Language.current.usesIbmMode) ScriptModeButton(state)
            }
            ToolSection(fill = true, Modifier.padding(horizontal = 2.dp)) {
                ZoomCluster(state, fitCompact && compactByWidth)
                // Page navigation and the mode switch need an open document, so without one only
                // the zoom cluster shows here.
                if (state.document != null) {
                    LabelledDivider()
                    PageNavCluster(state, onGoTo, goToOpen, onGoToDismiss, compact = fitCompact && compactByWidth)
                    LabelledDivider()
                    ModeSwitch(state, compact = fitCompact)
                }
            }
            ToolSection(fill = true, Modifier.padding(horizontal = 2.dp)) {
                if (state.mode == ReaderState.Mode.PDF) PageToolsButton(state, onPageTools)
            }
        }
        SyncIndicator(state)
        HandOffButtons(state)
        ToolbarHintMoments(state, toolsSpill)
        if (state.document != null && state.figureSlotOffered) FigureSlotButton(state)
        if (state.document != null && state.mode == ReaderState.Mode.PDF)
            TranslationMenuButton(state)
        IconTip(Strings.get("help.tip.sidePanel")) {
            FlatButton(onClick = onToggleSide, accent = sidePanel, compact = true,
                modifier = ToolButtonSize) {
                Icon(ReaderIcon.Panel, contentDescription = Strings.get("help.tip.sidePanel"), modifier = Modifier.size(IconSize))
            }
        }
        // The pane chrome is null outside a pane, so its buttons appear only when the reader sits
        // in one.
        val chrome = LocalPaneChrome.current
        if (chrome != null) {
            PaneChromeButtons(chrome)
        }
    }
    // The divider sits below the row, outside its padding, so it runs the full width.
    HorizontalDivider()
}

private val READING_ALONE_TOOLS = setOf(ToolbarItem.UNDO, ToolbarItem.REDO)

/** The pane's buttons: the dual-pane one only when the pane offers a second
 *  screen, and close. */
@Composable
private fun PaneChromeButtons(chrome: PaneChrome) {
    // The dual-pane button appears only when secondScreen is non-null, and that lambda is its
    // click handler.
    chrome.secondScreen?.let { open ->
        val label = Strings.get("reader.dualPane")
        IconTip(label, KeyAction.DUAL_PANE, modifier = Modifier.hintAnchor(HintId.TWO_PANES)) {
            FlatButton(onClick = open, compact = true, modifier = ToolButtonSize) {
                ButtonMetricIcon(MetricIcon.Grid2x2, contentDescription = label)
            }
        }
    }
    IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
        FlatButton(onClick = chrome.close, compact = true, modifier = ToolButtonSize) {
            ButtonMetricIcon(MetricIcon.Close, contentDescription = Strings.get("common.close"))
        }
    }
}

private val MORE_TOOLS_MAX_WIDTH = 220.dp

/** Width threshold for the mode switch, in dp. */
private const val MODE_SWITCH_WIDTH_DP = 184f

// The toolbar's uniform 36dp button metric.
private val ToolButtonSize = Modifier.size(36.dp)

private const val FIGURE_PANEL_HINT_FIGURES = 3
private const val HANDWRITING_SEARCH_HINT_PAGES = 3

private val LabelButtonPadding = PaddingValues(horizontal = 6.dp)

const val ZOOM_STEP = 1.15f
const val MIN_ZOOM = 0.25f
const val MAX_ZOOM = 6.0f
