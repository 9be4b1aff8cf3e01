package com.bradania.desktop.reader

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bradania.desktop.i18n.Strings

// Two-segment switch between the PDF view and the reading view.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModeSwitch(state: ReaderState, modifier: Modifier = Modifier) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        SegmentedButton(
            selected = state.mode == ReaderState.Mode.PDF,
            onClick = { if (state.mode != ReaderState.Mode.PDF) state.toggleMode() },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            label = { Text("PDF") },
        )
        SegmentedButton(
            selected = state.mode == ReaderState.Mode.READING,
            onClick = { if (state.mode != ReaderState.Mode.READING) state.toggleMode() },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            label = { Text(Strings.get("mode.reading")) },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ToolbarItemButton(item: ToolbarItem, state: ReaderState) {
    // Translation key shown when no explicit zoom is set (fit to window).
    val fit = "zoom.fit"

    // Other toolbar items render nothing here.
    when (item) {
        ToolbarItem.Zoom -> {
            TooltipArea(tooltip = { Text(Strings.get("tooltip.zoomOut")) }) {
                // 1/1.15 is the inverse of the zoom-in step, so one zoom out followed by one zoom
                // in returns to about the same level.
                IconButton(onClick = { zoomBy(state, 1f / 1.15f) }, modifier = ToolButtonSize) {
                    ZoomOutIcon()
                }
            }
            TooltipArea(tooltip = { Text(Strings.get("tooltip.zoomFit")) }) {
                // Clicking the label sets zoom to null, which is the fit-to-window state.
                TextButton(
                    onClick = { state.zoom = null },
                    contentPadding = LabelButtonPadding,
                ) {
                    // The percentage is truncated, not rounded: 0.876 shows "87%". A null zoom
                    // shows the translated fit label instead.
                    val pdfZoomText = state.zoom?.let { "${(it * 100).toInt()}%" } ?: Strings.get(fit)
                    Text(pdfZoomText, style = MaterialTheme.typography.labelMedium)
                }
            }
            TooltipArea(tooltip = { Text(Strings.get("tooltip.zoomIn")) }) {
                IconButton(onClick = { zoomBy(state, 1.15f) }, modifier = ToolButtonSize) {
                    ZoomInIcon()
                }
            }
        }

        ToolbarItem.Page -> GoToPageHost(state) { goTo ->
            TooltipArea(tooltip = { Text(Strings.get("tooltip.goToPage")) }) {
                TextButton(
                    onClick = goTo.onOpen,
                    contentPadding = LabelButtonPadding,
                ) {
                    // currentPage is zero-based, so page 0 of 12 shows "1 / 12".
                    Text("${state.currentPage + 1} / ${state.pageCount}", style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        ToolbarItem.Undo -> TooltipArea(tooltip = { Text(Strings.get("tooltip.undo")) }) {
            // The button is disabled while there is nothing to undo.
            IconButton(onClick = { state.undo() }, modifier = ToolButtonSize, enabled = state.canUndo) {
                UndoIcon()
            }
        }

        ToolbarItem.Redo -> TooltipArea(tooltip = { Text(Strings.get("tooltip.redo")) }) {
            IconButton(onClick = { state.redo() }, modifier = ToolButtonSize, enabled = state.canRedo) {
                RedoIcon()
            }
        }

        else -> Unit
    }
}

private val ToolButtonSize: Modifier = Modifier.MinControlSizeMod

private val LabelButtonPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding
