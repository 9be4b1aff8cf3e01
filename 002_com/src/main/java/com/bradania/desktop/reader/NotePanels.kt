package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FrontHand
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.FrontHand as OutlinedFrontHand
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.NoteInkSheet
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlin.Pair
import kotlinx.coroutines.launch

@Composable
internal fun NotePanel(state: ReaderState, note: StoredHighlight) {
  // The pending edit, if it is for this note; null otherwise.
  val editing = state.noteEdit.takeIf { it?.first == note.id }
  val markup = state.noteMarkup(note.id)
  // Only a sticky note without markup takes ink, and only where sticky ink is available.
  val handwritable = note.kind == "sticky_note" && markup == null &&
    state.stickyInkAvailable
  // Other notes get an empty list, so the sheet below is loaded with no strokes.
  val stored = if (handwritable) state.stickyStrokes(note.id) else emptyList()
  // Keyed on the note id, so the first value is kept for that note: later strokes or changes to
  // stickiesOpeningToWrite don't reset it, but switching notes does. It starts true only for a
  // handwritable sticky that already has strokes or was opened to write.
  val writing = remember(note.id) {
    mutableStateOf(
      handwritable && (stored.isNotEmpty() || note.id in state.stickiesOpeningToWrite),
    )
  }
  // One ink sheet per note; it is recreated when the note changes.
  val sheet = remember(note.id) {
    NoteInkSheet(
      { added, removed -> state.writeStickyInk(note.id, added, removed) },
      BradaniaCore::ulid,
      state::stickyHandwritingUsed,
      state::beginStickyHandwriting,
      // A sticky opened to write starts in drawing mode.
      note.id in state.stickiesOpeningToWrite,
    )
  }
  // Loads the saved strokes into the sheet.
  LaunchedEffect(sheet, stored) { sheet.take(stored) }
  // The panel is wider while handwriting outside of a text edit.
  val narrowed = writing.value && editing == null
  Surface(
    modifier = Modifier.width(if (narrowed) 380.dp else 300.dp),
    shape = MaterialTheme.shapes.medium,
    tonalElevation = 3.dp,
    shadowElevation = 10.dp,
  ) {
    NotePanelContent(markup, note, editing, state, narrowed, sheet, handwritable, writing)
  }
}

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
            Text(Strings.get("reader.note.edit"))
        }
        // Copy the note's text to the clipboard.
        TextButton(onClick = {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(MarkupNotes.body(note) ?: ""), null)
        }) {
            Text(Strings.get("reader.note.copy"))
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
            Text(Strings.get("reader.note.close"))
        }
    }
}

// The WritingArea composable: the pen and eraser toggles, the undo and redo buttons,
// the note text, and the handwriting area.
@Composable
private fun WritingArea(state: ReaderState, note: StoredHighlight, sheet: NoteInkSheet) {
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both toggles write the single sheet.tool field, so checking one replaces the other;
        // the sheet has no tool-less state, so unchecking leaves the pen. One tool is active.
        IconToggleButton(
            checked = sheet.tool == NoteInkSheet.Tool.PEN,
            onCheckedChange = { sheet.tool = NoteInkSheet.Tool.PEN },
            modifier = Modifier.size(32.dp),
        ) {
            PenToolIcon()
        }
        IconToggleButton(
            checked = sheet.tool == NoteInkSheet.Tool.ERASER,
            onCheckedChange = { on -> sheet.tool = if (on) NoteInkSheet.Tool.ERASER else NoteInkSheet.Tool.PEN },
            modifier = Modifier.size(32.dp),
        ) {
            EraserIcon()
        }
        // Takes the spare width, pushing undo and redo to the row's end.
        Box(Modifier.weight(1f))
        // Undo and redo run in the composition's scope, which is cancelled when this area leaves
        // composition.
        IconButton(onClick = { scope.launch { sheet.undo() } }, modifier = Modifier.size(32.dp), enabled = sheet.canUndo) {
            UndoIcon()
        }
        IconButton(onClick = { scope.launch { sheet.redo() } }, modifier = Modifier.size(32.dp), enabled = sheet.canRedo) {
            RedoIcon()
        }
    }
    // Null or blank note text shows nothing.
    note.text?.takeIf { it.isNotBlank() }?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The note colour's alpha byte is forced to 0xFF, so the area background is always opaque. For
    // example, 0x00123456 becomes 0xFF123456.
    StickyInkArea(
        sheet = sheet,
        noteColor = Color(note.colorArgb or 0xFF000000.toInt()),
        penColorArgb = InkPen.color.argb,
        penWidthDp = InkPen.width.points,
        placeholder = Strings.get("reader.note.handwriting.placeholder"),
        contentDescription = Strings.get("reader.note.handwriting"),
        modifier = Modifier.fillMaxWidth().height(360.dp),
    )
}

@Composable
fun NoteDraftPanel(state: ReaderState) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
        modifier = Modifier.width(300.dp),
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
            // The sticky-note draft always starts empty; save and cancel are left to state.
            NoteEditor(
                initial = "",
                confirmLabel = Strings.get("reader.note.save"),
                onConfirm = { state.confirmStickyNote(it) },
                onCancel = { state.cancelStickyNote() },
                placeholder = Strings.get("reader.note.placeholder"),
            )
        }
    }
}

@Composable
fun FreeTextDraftPanel(state: ReaderState) {
    Surface {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Strings.get("reader.tool.text"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The trimmed text becomes the note body. If no free-text draft is pending, confirming
            // does nothing and leaves the editor as it is.
            NoteEditor(
                initial = "",
                confirmLabel = Strings.get("reader.note.save"),
                onConfirm = {
                    val text = it.trim()
                    state.freeTextDraft?.let { if (text.isNotEmpty()) state.confirmFreeText(text) else state.cancelFreeText() }
                },
                onCancel = state::cancelFreeText,
                placeholder = Strings.get("reader.tool.text.placeholder"),
            )
        }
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

// A text field with confirm and cancel buttons and an optional second action.
@Composable
fun NoteEditor(
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    placeholder: String? = null,
    /** Optional label of a second action sitting between cancel and confirm. */
    second: String? = null,
    onSecond: (String) -> Unit = {},
) {
    // Remembered without a key, so a later change to initial does not reset what was typed.
    val text = remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Focus lands on the field the moment it mounts.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Cmd/Ctrl+Enter confirms, Escape cancels.
    val onKey = remember(onConfirm, onCancel) {
        { e: KeyEvent ->
            if (e.type != KeyEventType.KeyDown) {
                // Only key-down acts, so one press confirms once.
                false
            } else when {
                // Plain Enter is not consumed and still inserts a newline.
                e.key == Key.Enter && (e.isCtrlPressed || e.isMetaPressed) -> {
                    // Reads text.value when the key fires, so the handler sees current text though
                    // it is remembered only per callback pair.
                    onConfirm(text.value); true
                }
                e.key == Key.Escape -> { onCancel(); true }
                else -> false
            }
        }
    }
    OutlinedTextField(
        value = text.value, onValueChange = { text.value = it }, modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .onPreviewKeyEvent(onKey),
        placeholder = { if (placeholder != null) Text(placeholder) },
        maxLines = 8,
        minLines = 3,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Weighted spacer pushes the buttons to the end.
        Box(Modifier.weight(1f))
        TextButton(onClick = onCancel) { Text("Cancel") } // i18n-ignore
        if (second != null) {
            TextButton(onClick = { onSecond(text.value) }) { Text(second) }
        }
        // Blank text stays confirmable when initial was non-blank, so existing text can be
        // cleared; if both are blank, confirm is disabled. The keyboard shortcut skips this check.
        TextButton(onClick = { onConfirm(text.value) }, enabled = text.value.isNotBlank() || initial.isNotBlank()) {
            Text(confirmLabel)
        }
    }
}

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

/**
 * The panel for one note: a title row, the quoted passage of its markup, and then
 * either an in-place editor, the handwriting surface, or the read-only note with
 * its conflict choices and action buttons.
 */
@Composable
private fun NotePanelContent(
    /** The highlight this note hangs off; null for a note without markup. */
    markup: StoredHighlight?,
    note: StoredHighlight,
    /** The pending edit of this note; null when none. */
    editing: Pair<String, String>?,
    state: ReaderState,
    narrowed: Boolean,
    sheet: NoteInkSheet,
    handwritable: Boolean,
    writing: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val title = markup?.let { markupNoteTitle(it) }
            ?: if (note.kind == "text") Strings["reader.tool.text"] else Strings["reader.kind.note"]
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$title · ${state.pageLabels.short(note.pageIndex)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The toggle is hidden while an edit is open, because the editor replaces the ink
            // surface.
            if (handwritable && editing == null) {
                IconToggleButton(
                    checked = readHandwriting(writing),
                    onCheckedChange = { onHandwritingToggled(sheet, writing, it) },
                    modifier = Modifier.size(32.dp),
                ) {
                    HandwritingIcon(writing)
                }
            }
        }
        markup?.let { Passage(it) }
        // An open edit takes precedence over the ink surface and the read-only view.
        if (editing != null) {
            NoteEditor(
                editing.second,
                Strings["reader.note.save"],
                onConfirm = { confirmNote(state, it) },
                onCancel = state::cancelNoteEdit,
                placeholder = if (note.kind == "text") Strings["reader.tool.text.placeholder"] else null,
            )
        } else if (readHandwriting(writing)) {
            WritingArea(state, note, sheet)
            NoteButtons(state, note, markup)
        } else {
            // Long notes are capped at 240 dp and scroll inside the panel.
            Box(
                Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                    SelectionContainer {
                        NoteBody(note)
                    }
            }
            // Resolution choices for a write conflict on this note.
            note.conflictKind?.let { ConflictChoices(state, note.id, it) }
            NoteButtons(state, note, markup)
        }
    }
}
