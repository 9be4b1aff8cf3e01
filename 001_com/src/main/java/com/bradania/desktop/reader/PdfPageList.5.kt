package com.bradania.desktop.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.StoredHighlight

@Composable
private fun noteTooltipSlot(note: StoredHighlight) {
    NoteTooltip(note)
}

@Composable
private fun notePanelSlot(
    state: ReaderState,
    note: StoredHighlight,
) {
    NotePanel(
        state = state,
        note = note,
    )
}

@Composable
private fun noteDraftSlot(state: ReaderState) {
    NoteDraftPanel(state)
}

private fun drawStickyDraftSlot(
    color: Color,
    markerPx: Float,
    density: Float,
    canvas: DrawScope,
) {
    canvas.drawStickyDraft(color, markerPx, density)
}

/** Note text for the tooltip, or a placeholder when the note has no text. */
@Composable
private fun noteTooltipContent(note: StoredHighlight) {
    // A null note and one holding only whitespace both show the localized placeholder, so the
    // tooltip never renders an empty box.
    val body =
        note.text?.takeIf { it.isNotBlank() }
            ?: Strings.get("reader.note.empty")
    // Text past eight lines is cut off with an ellipsis, which keeps the tooltip's height bounded
    // however long the note text grows.
    Text(
        text = body,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 8,
    )
}
