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
import com.bradania.zotero.annotations.StoredHighlight

/**
 * Passes the note through unchanged, so all tooltip behaviour comes from NoteTooltip.
 */
@Composable
private fun PdfPageNoteTooltip(note: StoredHighlight) {
    NoteTooltip(note)
}

/** Editing panel for a stored note. */
@Composable
private fun PdfPageNotePanel(
    state: ReaderState,
    note: StoredHighlight,
) {
    NotePanel(state, note)
}

/**
 * Arguments are forwarded in the same order.
 */
private fun DrawScope.drawPdfPageFreeTextDraft(c: Color, linePx: Float, primary: Color) {
    drawFreeTextDraft(c, linePx, primary)
}

@Composable
private fun PdfPageFreeTextDraftPanel(
    state: ReaderState,
) {
    FreeTextDraftPanel(state)
}

private fun DrawScope.drawPdfPageStickyDraft(c: Color, markerPx: Float, density: Float) {
    drawStickyDraft(c, markerPx, density)
}

@Composable
private fun PdfPageNoteDraftPanel(
    state: ReaderState,
) {
    NoteDraftPanel(state)
}

/** Tooltip body: the note text, or a placeholder when the note is empty or blank. */
@Composable
private fun NoteTooltipContent(note: StoredHighlight) {
    // A null, empty or whitespace-only note shows the localized placeholder instead. Text past
    // eight lines ends in an ellipsis, so a long note cannot grow the tooltip without bound.
    Text(
        text = note.text?.takeIf { it.isNotBlank() } ?: Strings.get("reader.note.empty"),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 8,
        style = MaterialTheme.typography.bodySmall,
    )
}
