package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.FreeTextRotation

// Rotate buttons for free-text annotations and the send-target dropdown menu.
// Members used here but declared elsewhere:
//   private fun rotateCcwContent(state: ReaderState)
//   private fun rotateCwContent(state: ReaderState)
//   private fun rotateResetContent(state: ReaderState, turned: Boolean)
//   private fun sendTargetMenuOpen(openState: MutableState<Boolean>): Boolean
//   private fun setSendTargetMenuOpen(openState: MutableState<Boolean>, value: Boolean)
//   private fun sendWhereContent(openState: MutableState<Boolean>)
//   private fun sendTargetMenuItems(note: File, state: ReaderState, openState: MutableState<Boolean>, scope: ColumnScope)
@Composable
private fun FreeTextRotateButtons(state: ReaderState, annotation: StoredHighlight) {
    IconTip(Strings.get("reader.rotate.ccw")) {
        rotateCcwContent(state)
    }
    IconTip(Strings.get("reader.rotate.cw")) {
        rotateCwContent(state)
    }
    // Treat rotations under half a degree as unrotated.
    val turned = Math.abs(FreeTextRotation.normalizeDegrees(annotation.rotation
        ?: 0.0)) >= 0.5
    // The reset tip is always shown; turned tells its content whether rotation is set, so a null
    // rotation or 0.3 degrees counts as unrotated.
    IconTip(Strings.get("reader.rotate.reset")) {
        rotateResetContent(state, turned)
    }
}

/**
 * Send-target dropdown behind the send button. Hidden when no note is
 * bound or the note is not markdown. Carries its own expanded flag.
 */
@Composable
private fun SendTargetMenu(state: ReaderState) {
    // Returning before remember drops the open flag while no note is bound, so a newly bound
    // note's menu starts closed.
    val note = state.noteBeside ?: return
    if (!NoteDocument.isMarkdown(note)) return
    // Starts closed and survives recomposition.
    val open = remember { mutableStateOf(false) }
    // Box gives the DropdownMenu the button's position as its anchor, so the menu opens at the
    // button.
    Box {
        IconTip(Strings.get("outline.send.where")) {
            sendWhereContent(open)
        }
        DropdownMenu(
            expanded = sendTargetMenuOpen(open),
            onDismissRequest = { setSendTargetMenuOpen(open, false) }
        ) {
            // Items get the same open flag as the button and dismiss handler.
            sendTargetMenuItems(note, state, open, this)
        }
    }
}
