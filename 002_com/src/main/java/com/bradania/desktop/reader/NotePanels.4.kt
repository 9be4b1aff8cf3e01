package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight

@Composable
fun NoteDraftPanel(state: ReaderState) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
        modifier = Modifier.width(300.dp),
    ) {
        // The draft text lives in state and every keystroke writes back to it; save and cancel are
        // left to state.
        CommentComposerPanel(
            title = Strings.get("reader.note.add"),
            text = state.noteDraftText,
            position = state.noteDraftPosition,
            onTextChange = { state.noteDraftText = it },
            onSave = { state.saveNoteDraft() },
            onCancel = { state.cancelNoteDraft() },
            placeholder = Strings.get("reader.note.placeholder"),
        )
    }
}

@Composable
fun FreeTextDraftPanel(state: ReaderState) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
        modifier = Modifier.width(300.dp),
    ) {
        // Same layout as the note panel, bound to the text-box draft fields instead.
        CommentComposerPanel(
            title = Strings.get("reader.textBox.add"),
            text = state.textBoxDraftText,
            position = state.textBoxDraftPosition,
            onTextChange = { state.textBoxDraftText = it },
            onSave = { state.saveTextBoxDraft() },
            onCancel = { state.cancelTextBoxDraft() },
            placeholder = Strings.get("reader.textBox.placeholder"),
        )
    }
}

/**
 * Any kind other than "underline", including an unknown one, gets the highlight title.
 */
fun markupNoteTitle(markup: StoredHighlight): String =
    Strings.get(if (markup.kind == "underline") "reader.markupNote.underline" else "reader.markupNote.highlight")

@Composable
fun Passage(markup: StoredHighlight) {
    // Null or blank passage text returns before the Row, so no colour bar is drawn for it either.
    val passageText = markup.displayText?.takeIf { it.isNotBlank() } ?: return
    // A thin bar in the highlight's color next to the quoted passage.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The bar has no content, so it stays at its 16dp minimum and does not stretch to match
        // three lines of text.
        Box(
            Modifier
                .width(3.dp)
                .heightIn(min = 16.dp)
                .background(Color(markup.colorArgb), RoundedCornerShape(2.dp)),
        )
        Text(
            passageText.trim(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontStyle = FontStyle.Italic,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
}
