package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.zotero.annotations.StoredHighlight
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Notes panels: a narrow column between the document and the annotations sidebar, opened from a
 * marker's speech bubble or an annotation's *Notes* link.
 *
 * A PDF annotation's note is read through [MarkupNotes]; opening and closing a note goes through
 * [ReaderState].
 */

// A light lavender-silver tone.
private val CF_LAVENDER = Color(0xFFBCB8D9)

// Accent lavender for the bracket tracing each bubble to its panel.
private val BracketLine = Color(0xFF7F77DD)

/** All the pill colour styles, in swatch order. */
private val NoteColors = listOf(
    CalloutStyle.PINK, CalloutStyle.BLUE, CalloutStyle.GOLD,
    CalloutStyle.MINT, CalloutStyle.GREEN, CalloutStyle.NEUTRAL,
)

/** A pill colour style's display name. */
private fun CalloutStyle.label(): String = when (this) {
    // There is no else branch, so adding a CalloutStyle value will not compile until it is given a
    // label here.
    CalloutStyle.NEUTRAL -> "Grey"; CalloutStyle.PINK -> "Pink"; CalloutStyle.BLUE -> "Blue"
    CalloutStyle.GOLD -> "Gold"; CalloutStyle.MINT -> "Mint"; CalloutStyle.GREEN -> "Green"
}

/** The toolbar buttons on a note panel: edit, copy and delete on the left, close on the right. */
@Composable
private fun NoteButtons(state: ReaderState, note: StoredHighlight, markup: StoredHighlight?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Edit: re-open this note in edit mode.
        TextButton(onClick = { state.beginEditNote(note.id) }) {
            Text(RebitStrings.noteActionEdit)
        }
        // Copy the note's text to the clipboard.
        TextButton(onClick = {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(MarkupNotes.body(note) ?: ""), null)
        }) {
            Text(RebitStrings.noteActionCopy)
        }
        // Delete: a PDF markup's note is blanked and the panel closed (the markup itself stays);
        // any other annotation is deleted outright.
        TextButton(onClick = {
            if (markup != null) {
                // The note is blanked under the same id and the markup keeps its id. Closing with
                // showNote(null) is a separate step, because blanking the text alone leaves the
                // panel open.
                state.writeMarkupNote(note.id, "")
                state.showNote(null)
            } else {
                state.deleteAnnotation(note.id)
            }
        }) {
            Text("X")
        }
        // This weighted spacer takes all leftover width, pushing the close button to the right
        // edge. The two-dp gaps from spacedBy still apply on either side of it.
        Box(Modifier.weight(1f))
        // Close this notes panel.
        TextButton(onClick = { state.closeNote(note.id) }) {
            Text(NoteGlyphs.Minus)
        }
    }
}
