/*
 * Draws the floating comment panels of the reader: one for reading or editing a stored comment,
 * two draft panels for new sticky-note and free-text comments, and a row for resolving sync
 * conflicts. NotePanel reads ReaderState each time it composes to decide whether it shows the
 * selectable view with its actions or the inline editor. Every text entry goes through NoteEditor,
 * which keeps only its own draft text and hands the result to ReaderState's confirm and cancel
 * methods through callbacks. ConflictChoices turns a conflict kind into labels and reports the
 * choice as a boolean.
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
import com.bradania.zotero.annotations.StoredHighlight
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** The panel for a comment. Two modes: reading (the stored text, selectable, with
 * per-note actions) and editing the text inline. */
@Composable
internal fun NotePanel(state: ReaderState, note: StoredHighlight) {
    // noteEdit holds an id as its first value; the panel switches to edit mode only when that id
    // matches this note, so an edit pending on another note leaves this panel in reading mode.
    val editing = state.noteEdit?.takeIf { it.first == note.id }
    // A non-null markup means this comment hangs off a highlight or underline, which decides the
    // title, the quoted passage and what Delete does.
    val markup = state.noteMarkup(note.id)
    Surface(
        modifier = Modifier.width(300.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Title precedence is the markup's title first, then "text" notes get the free-text
            // tool label, and every other kind gets the generic note label.
            val title = markup?.let { markupNoteTitle(it) }
                ?: if (note.kind == "text") Strings.get("reader.tool.text") else Strings.get("reader.kind.note")
            // Gives a header such as "<title> · <short page label>", with the page label taken
            // from pageLabels for the note's page index.
            Text(
                text = "$title · ${state.pageLabels.short(note.pageIndex)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (markup != null) Passage(markup)
            // Edit mode replaces the body, the conflict choices and the action row, while the
            // header and the quoted passage stay visible.
            if (editing != null) {
                NoteEditor(
                    initial = editing.second,
                    confirmLabel = Strings.get("reader.note.save"),
                    onConfirm = { state.confirmNoteEdit(it) },
                    onCancel = { state.cancelNoteEdit() },
                    placeholder = if (note.kind == "text") Strings.get("reader.tool.text.placeholder") else null,
                )
            } else {
                // The height is capped at 240dp with inner scrolling, so a long comment scrolls
                // inside the panel instead of making it taller.
                Box(
                    modifier = Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    SelectionContainer {
                        // A null or blank body shows the localized empty-note text instead of an
                        // empty area.
                        Text(
                            text = MarkupNotes.body(note)?.takeIf { it.isNotBlank() }
                                ?: Strings.get("reader.note.empty"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // The conflict prompt appears only for notes that carry a conflictKind.
                note.conflictKind?.let { ConflictChoices(state, note.id, it) }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    TextButton(onClick = { state.beginEditNote(note.id) }) {
                        Text(Strings.get("reader.note.edit"))
                    }
                    // Copies the same body that is displayed, but an empty string instead of the
                    // empty-note label when there is no body; the clipboard owner is null, so no
                    // loss-of-ownership callback is registered.
                    TextButton(onClick = {
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(
                            StringSelection(MarkupNotes.body(note).orEmpty()),
                            null,
                        )
                    }) { Text(Strings.get("reader.note.copy")) }
                    TextButton(onClick = {
                        // A markup comment deletes only its comment (the highlight stays);
                        // any other note deletes the whole annotation.
                        if (markup != null) {
                            // The comment is cleared by writing an empty string for this id, and
                            // only after that is null passed to showNote.
                            state.writeMarkupNote(note.id, "")
                            state.showNote(null)
                        } else {
                            state.deleteAnnotation(note.id)
                        }
                    }) { Text(Strings.get("reader.note.delete")) }
                    // The weighted empty box takes up the remaining width and pushes Close to the
                    // right edge.
                    Box(modifier = Modifier.weight(1f))
                    TextButton(onClick = { state.closeNote(note.id) }) {
                        Text(Strings.get("reader.note.close"))
                    }
                }
            }
        }
    }
}

/** The draft panel where a sticky note's text is typed before the comment is created. */
@Composable
internal fun NoteDraftPanel(state: ReaderState) {
    // Uses the same 300dp surface, elevations and padding as NotePanel, so both panels look the
    // same.
    Surface(
        modifier = Modifier.width(300.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = Strings.get("reader.note.add"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With an empty initial value, Save stays disabled until non-blank text is typed, and
            // the text is then passed to confirmStickyNote.
            NoteEditor(
                initial = "",
                confirmLabel = Strings.get("reader.note.save"),
                onConfirm = { state.confirmStickyNote(it) },
                onCancel = { state.cancelStickyNote() },
            )
        }
    }
}

/** The draft panel where a free-text box's content is typed before the comment is placed. */
@Composable
internal fun FreeTextDraftPanel(state: ReaderState) {
    Surface(
        modifier = Modifier.width(300.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = Strings.get("reader.tool.text"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Works like the sticky-note draft, but confirms through confirmFreeText and shows the
            // free-text placeholder.
            NoteEditor(
                initial = "",
                confirmLabel = Strings.get("reader.note.save"),
                onConfirm = { state.confirmFreeText(it) },
                onCancel = { state.cancelFreeText() },
                placeholder = Strings.get("reader.tool.text.placeholder"),
            )
        }
    }
}

/** The title line for a markup-anchored comment: "Highlight comment" / "Underline comment". */
internal fun markupNoteTitle(markup: StoredHighlight): String = Strings.get(
    if (markup.kind == "underline") "reader.markupNote.underline" else "reader.markupNote.highlight",
)

/** The marked passage itself, quoted above a markup comment. */
@Composable
internal fun Passage(markup: StoredHighlight) {
    // Returns before drawing anything when displayText is null or blank, so a comment on an
    // image-only mark shows no passage row.
    val text = markup.displayText?.takeIf { it.isNotBlank() } ?: return
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 3dp bar at least 16dp tall, filled with the mark's own ARGB colour, ties the quote to
        // the highlight on the page.
        Box(
            modifier = Modifier
                .width(3.dp)
                .heightIn(min = 16.dp)
                .background(Color(markup.colorArgb), RoundedCornerShape(2.dp)),
        )
        // The passage is trimmed and limited to three italic lines, with an ellipsis at the cut.
        Text(
            text = text.trim(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontStyle = FontStyle.Italic,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The shared comment-text field plus cancel / confirm row. Ctrl/Cmd+Enter confirms;
 * Escape cancels. */
@Composable
internal fun NoteEditor(
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    placeholder: String? = null,
) {
    // remember has no key, so the draft is seeded from initial only on first composition, and
    // later changes to initial are ignored while the editor stays composed.
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Runs once after entering composition so the field gets the caret at once; runCatching
    // absorbs the exception requestFocus throws when the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown events are handled, and returning true consumes them, so
                // Ctrl/Cmd+Enter does not also insert a newline; a plain Enter returns false and
                // adds a line break as usual.
                when {
                    e.key == Key.Enter && (e.isCtrlPressed || e.isMetaPressed) -> { onConfirm(text); true }
                    e.key == Key.Escape -> { onCancel(); true }
                    else -> false
                }
            },
        placeholder = { Text(placeholder ?: Strings.get("reader.note.placeholder")) },
        maxLines = 8,
        minLines = 3,
    )
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(modifier = Modifier.weight(1f))
        TextButton(onClick = onCancel) { Text(Strings.get("reader.note.cancel")) }
        // Save is enabled when the draft has content, or when editing started from non-blank text
        // so a comment can be emptied; for example, initial "" with "   " typed stays disabled,
        // while initial "abc" cleared to "" stays enabled.
        TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank() || initial.isNotBlank()) {
            Text(confirmLabel)
        }
    }
}

/**
 * Shows a red conflict message and two resolve buttons whose labels depend on kind; any kind other
 * than "remoteDeleted" or "duplicate" is treated as an edit conflict. The first button always
 * calls resolveConflict with true (restore, merge and keep, or keep local) and the second with
 * false (accept delete, delete local, or keep remote).
 */
@Composable
internal fun ConflictChoices(state: ReaderState, id: String, kind: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = Strings.get(
                when (kind) {
                    "remoteDeleted" -> "reader.conflict.remoteDeleted"
                    "duplicate" -> "reader.conflict.duplicate"
                    else -> "reader.conflict.edited"
                },
            ),
            style = MaterialTheme.typography.labelLarge,
            color = Color(0xFFD32F2F),
        )
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { state.resolveConflict(id, true) }) {
                Text(
                    Strings.get(
                        when (kind) {
                            "remoteDeleted" -> "reader.conflict.restore"
                            "duplicate" -> "reader.conflict.mergeKeep"
                            else -> "reader.conflict.keepLocal"
                        },
                    ),
                )
            }
            TextButton(onClick = { state.resolveConflict(id, false) }) {
                Text(
                    Strings.get(
                        when (kind) {
                            "remoteDeleted" -> "reader.conflict.acceptDelete"
                            "duplicate" -> "reader.conflict.deleteLocal"
                            else -> "reader.conflict.keepRemote"
                        },
                    ),
                )
            }
        }
    }
}
