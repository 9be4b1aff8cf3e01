package com.bradania.desktop.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.desktop.cite.CopyWithCitation
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.observability.Analytics

/** Hands the quoted selection to the translator; does nothing when there is no selection. */
fun translateSelection(state: ReaderState, via: Analytics.Via = Analytics.Via.BUTTON) {
    // No selection means no translator call, so nothing is reported for that gesture.
    val passage = quotedSelection(state) ?: return
    state.translateSelection(passage.text, via, Analytics.Surface.PDF)
}

/** Copy the selection with its formatted citation. Returns true if a passage was copied. */
fun copySelectionWithCitation(state: ReaderState, via: Analytics.Via = Analytics.Via.BUTTON): Boolean {
    // Returns false before touching the clipboard when nothing is selected, so callers can tell
    // that no copy happened.
    val passage = quotedSelection(state) ?: return false
    CopyWithCitation.copy(passage, state.paper, state.handOff, via, Analytics.Surface.PDF)
    return true
}

@Composable
private fun RowScope.NoteButtonLabel(hasNote: Boolean) {
    Text(if (hasNote) Strings.get("reader.note.open") else Strings.get("reader.markupNote.add"))
}

/** The three free-text rotation buttons. */
@Composable
private fun RotateLeftButton(state: ReaderState) {
    // Left passes +90 and right passes -90, so positive angles turn counterclockwise here.
    // Swapping the signs would reverse what the two buttons do.
    IconButton(
        onClick = { state.rotateSelectedFreeText(90.0) },
        modifier = Modifier.size(32.dp),
    ) {
        Icon(Icons.Default.RotateLeft, null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun RotateRightButton(state: ReaderState) {
    IconButton(
        onClick = { state.rotateSelectedFreeText(-90.0) },
        modifier = Modifier.size(32.dp),
    ) {
        Icon(Icons.Default.RotateRight, null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun ResetRotationButton(state: ReaderState, turned: Boolean) {
    // Disabled unless the selected text is already turned, since resetting an unrotated box would
    // change nothing.
    IconButton(
        onClick = { state.resetSelectedFreeTextRotation() },
        enabled = turned,
        modifier = Modifier.size(32.dp),
    ) {
        Icon(Icons.Default.AutoAwesome, null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun SendTargetButton(open: MutableState<Boolean>) {
    // Only sets the caller-owned flag to true. Closing is left to whoever reads the flag.
    IconButton(onClick = { open.value = true }, modifier = Modifier.size(28.dp)) {
        Icon(Icons.Default.Send, null, tint = Color.White, modifier = Modifier.size(14.dp))
    }
}
