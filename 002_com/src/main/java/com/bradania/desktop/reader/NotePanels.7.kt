package com.bradania.desktop.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FrontHand
import androidx.compose.material.icons.outlined.FrontHand as OutlinedFrontHand
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight

@Composable
private fun HandwritingIcon(handwriting: MutableState<Boolean>) {
    // Handwriting on shows a filled icon in primary tint, and off shows an outlined icon in a
    // muted tint. Reading the state here redraws the icon when it toggles.
    Icon(
        imageVector = if (handwriting.value) Icons.Filled.FrontHand else Icons.Outlined.OutlinedFrontHand,
        contentDescription = Strings.get("reader.note.handwriting"),
        modifier = Modifier.size(18.dp),
        tint = if (handwriting.value) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private fun confirmNote(state: ReaderState, text: String) {
    state.confirmNoteEdit(text)
}

@Composable
private fun NoteBody(note: StoredHighlight) {
    Text(
        text = MarkupNotes.body(note)?.takeIf { it.isNotBlank() } ?: Strings.get("reader.note.empty"),
        style = MaterialTheme.typography.bodyMedium,
    )
}
