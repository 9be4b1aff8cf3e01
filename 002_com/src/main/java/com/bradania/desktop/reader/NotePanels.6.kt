package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.ink.NoteInkSheet

/**
 * Shows the conflict message and two resolution buttons for one note. Any kind other than
 * "remoteDeleted" or "duplicate" gets the edited-conflict wording.
 */
@Composable
fun ConflictChoices(state: ReaderState, id: String, kind: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text =
                Strings.get(
                    when (kind) {
                        "remoteDeleted" -> "reader.conflict.remoteDeleted"
                        "duplicate" -> "reader.conflict.duplicate"
                        else -> "reader.conflict.edited"
                    }
                ),
            color = Color(0xFFD32F2F),
            style = MaterialTheme.typography.labelLarge,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Passing true keeps this side: the local note, this copy or this version, depending
            // on kind.
            TextButton(onClick = { state.resolveConflict(id, true) }) {
                Text(
                    text = when (kind) {
                        "remoteDeleted" -> Strings.get("reader.conflict.keepLocal")
                        "duplicate" -> Strings.get("reader.conflict.keepThisCopy")
                        else -> Strings.get("sync.keepThis")
                    },
                )
            }
            // Passing false takes the other side: deleting the note, using the other copy or
            // keeping the Zotero version.
            TextButton(onClick = { state.resolveConflict(id, false) }) {
                Text(
                    text = when (kind) {
                        "remoteDeleted" -> Strings.get("reader.conflict.deleteNote")
                        "duplicate" -> Strings.get("reader.conflict.useOtherCopy")
                        else -> Strings.get("reader.conflict.keepZotero")
                    },
                )
            }
        }
    }
}

private fun readHandwriting(handwriting: MutableState<Boolean>) = handwriting.value

private fun writeHandwriting(handwriting: MutableState<Boolean>, value: Boolean) {
    handwriting.value = value
}

private fun readNoteText(text: MutableState<String>) = text.value

private fun writeNoteText(text: MutableState<String>, value: String) {
    text.value = value
}

// Handwriting only turns on if the ink sheet actually starts a writing session.
private fun onHandwritingToggled(
    sheet: NoteInkSheet,
    handwriting: MutableState<Boolean>,
    on: Boolean,
) {
    // Because && short-circuits, turning handwriting off never calls beginWriting.
    handwriting.value = on && sheet.beginWriting()
}
