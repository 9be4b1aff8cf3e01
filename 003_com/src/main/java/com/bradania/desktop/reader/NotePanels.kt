/*
 * Renders the reader's sticky-note cards in Compose: NotePanel shows a saved note, and
 * NoteDraftPanel shows a note being created. Both read everything from ReaderState and pass every
 * action back to it. The only note text they hold is the live text inside NoteEditor. When a note
 * or draft belongs to a highlight or underline, Passage draws the marked text with its colour bar
 * above the editor or note text. NoteEditor is shared by both cards; each caller supplies the
 * starting text and what confirm and cancel do.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.StoredHighlight
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** One expanded sticky note. */
@Composable
fun NotePanel(state: ReaderState, note: StoredHighlight) {
    // Non-null only when the reader's current note edit (a pair of id and text) targets this note.
    // Its second element seeds the editor, so an edit of another note leaves this card in read
    // mode.
    val editing = state.noteEdit?.takeIf { it.first == note.id }
    // Highlight/underline notes carry a passage; it is shown above the note.
    val markup = state.noteMarkup(note.id)
    // Fixed at 300dp wide, the same as the draft card, so both popups line up in size.
    Surface(
        modifier = Modifier.width(300.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp, shadowElevation = 10.dp,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header joins the kind label and the note's short page label with a middle dot.
            val kindLabel = if (markup != null) markupNoteTitle(markup)
                            else Strings.get("reader.kind.note")
            Text("$kindLabel · ${state.pageLabels.short(note.pageIndex)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)

            // The passage shows in both read and edit mode, so the user keeps the marked text in
            // view while typing.
            markup?.let { Passage(it) }

            if (editing != null) {
                NoteEditor(
                    initial = editing.second,
                    confirmLabel = Strings.get("reader.note.save"),
                    onConfirm = { state.confirmNoteEdit(it) },
                    onCancel = { state.cancelNoteEdit() },
                )
            } else {
                // Long notes scroll inside a box capped at 240dp, so the card height stays
                // bounded. A null or blank text shows the localized empty-note label instead.
                Box(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    SelectionContainer {
                        Text(note.text?.takeIf { it.isNotBlank() } ?: Strings.get("reader.note.empty"),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Conflict choices appear only in read mode and only when the note carries a
                // conflictKind.
                note.conflictKind?.let { ConflictChoices(state, note.id, it) }
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    TextButton(onClick = { state.beginEditNote(note.id) }) { NoteEditLabel() }
                    // Copies the raw note text to the system clipboard through AWT; a null text
                    // copies an empty string.
                    TextButton(onClick = { Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(note.text ?: ""), null) }) { NoteCopyLabel() }
                    TextButton(onClick = { state.deleteAnnotation(note.id) }) { NoteDeleteLabel() }
                    // This weighted spacer takes the free width, pushing Close to the right end of
                    // the row.
                    Box(Modifier.weight(1f))
                    TextButton(onClick = { state.closeNote(note.id) }) { NoteCloseLabel() }
                }
            }
        }
    }
}

/** The note being created. */
@Composable
fun NoteDraftPanel(state: ReaderState) {
    // A draft attached to a markup shows that markup's passage (its earliest
    // page part); a free note draft (no markupId) has none.
    val markup = state.stickyDraft?.markupId?.let { id ->
        state.annotations.highlights.filter { it.id == id }.minByOrNull { it.pageIndex }
    }
    Surface(
        modifier = Modifier.width(300.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp, shadowElevation = 10.dp,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (markup != null) markupNoteTitle(markup) else Strings.get("reader.note.add"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
            markup?.let { Passage(it) }
            // A draft always starts from empty text. Confirm and cancel go to the sticky-note
            // calls rather than the edit calls used by NotePanel.
            NoteEditor(
                initial = "",
                confirmLabel = Strings.get("reader.note.save"),
                onConfirm = { state.confirmStickyNote(it) },
                onCancel = { state.cancelStickyNote() },
            )
            // The hint appears only for drafts attached to a markup; free notes get none.
            if (markup != null) MarkupNoteHint()
        }
    }
}

/** Header for a note attached to a highlight or underline. */
fun markupNoteTitle(markup: StoredHighlight): String =
    if (markup.kind == "underline") Strings.get("reader.markupNote.underline")
    else Strings.get("reader.markupNote.highlight")

/** The passage a markup note comments on, shown in its own colour. */
@Composable
fun Passage(markup: StoredHighlight) {
    // Returns early and draws nothing when displayText is null or blank, so such markups show only
    // the title line.
    val passage = markup.displayText?.takeIf { it.isNotBlank() } ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A 3dp bar filled with the markup's ARGB colour. The 16dp minimum height keeps it visible
        // beside a single line of text.
        Box(
            Modifier.width(3.dp).heightIn(min = 16.dp)
                .background(Color(markup.colorArgb), RoundedCornerShape(2.dp)),
        )
        // The passage is trimmed and cut to three lines with an ellipsis, so a long highlight
        // cannot stretch the card.
        Text(passage.trim(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            fontStyle = FontStyle.Italic,
            maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/** Hint shown under a draft note that is attached to a markup. */
@Composable
fun MarkupNoteHint() {
    Text(Strings.get("reader.markupNote.hint"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall)
}

/** Note text field; Ctrl/Cmd+Enter confirms, Escape cancels. */
@Composable
fun NoteEditor(
    initial: String, confirmLabel: String,
    onConfirm: (String) -> Unit, onCancel: () -> Unit,
) {
    // The text is remembered for the life of this editor, so initial only seeds it on first
    // composition. A later change to initial does not reset what the user typed.
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Focus is requested once, when the editor enters composition. Any exception from requestFocus
    // is discarded, and the editor then shows without focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    OutlinedTextField(
        value = text, onValueChange = { text = it },
        placeholder = { NoteEditorPlaceholder() },
        maxLines = 8, minLines = 3,
        modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only key-down events reach here. Enter with Ctrl or Meta confirms with the current
            // text, and Escape cancels. Returning true consumes the key, so the field does not
            // also add a newline. Every other key passes through to the text field.
            when {
                e.key == Key.Enter && (e.isCtrlPressed || e.isMetaPressed) -> { onConfirm(text); true }
                e.key == Key.Escape -> { onCancel(); true }
                else -> false
            }
        },
    )
    // The weighted spacer pushes Cancel and the confirm button to the right edge below the field.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.weight(1f))
        TextButton(onClick = onCancel) { NoteEditorCancelLabel() }
        // Enabled when the typed text is non-blank or the starting text was non-blank. This lets
        // an existing note be saved empty, but keeps an untouched empty draft from being saved
        // with the button.
        TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank() || initial.isNotBlank()) {
            Text(confirmLabel)
        }
    }
}

/** Choices for resolving a sync conflict on a note. */
@Composable
fun ConflictChoices(state: ReaderState, id: String, kind: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // Any kind other than "remoteDeleted" or "duplicate" falls through to the edited wording.
        // The message colour is a fixed red, not taken from the theme.
        Text(when (kind) {
            "remoteDeleted" -> Strings.get("reader.conflict.remoteDeleted")
            "duplicate" -> Strings.get("reader.conflict.duplicate")
            else -> Strings.get("reader.conflict.edited")
        }, color = Color(0xFFD32F2F), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The first button always calls resolveConflict with keepLocal = true. Its label reads
            // as restore, merge-keep or keep-local, depending on the kind.
            TextButton(onClick = { state.resolveConflict(id, keepLocal = true) }) {
                Text(when (kind) {
                    "remoteDeleted" -> Strings.get("reader.conflict.restore")
                    "duplicate" -> Strings.get("reader.conflict.mergeKeep")
                    else -> Strings.get("reader.conflict.keepLocal")
                })
            }
            // The second button always calls resolveConflict with keepLocal = false. Its label
            // reads as accept-delete, delete-local or keep-remote, depending on the kind.
            TextButton(onClick = { state.resolveConflict(id, keepLocal = false) }) {
                Text(when (kind) {
                    "remoteDeleted" -> Strings.get("reader.conflict.acceptDelete")
                    "duplicate" -> Strings.get("reader.conflict.deleteLocal")
                    else -> Strings.get("reader.conflict.keepRemote")
                })
            }
        }
    }
}
