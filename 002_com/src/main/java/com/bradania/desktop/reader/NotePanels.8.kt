package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight
import kotlin.Pair

/**
 * The panel for one note: a title row, the quoted passage of its markup, and then
 * either an in-place editor, the handwriting surface, or the read-only note with
 * its conflict choices and action buttons.
 */
@Composable
private fun NotePanel(
    state: ReaderState,
    note: StoredHighlight,
    /** The highlight this note hangs off; null for a note without markup. */
    markup: StoredHighlight?,
) {
    val sheets = remember { NoteInkSheets() }
    val sticky = state.noteInkTool != null
    // This starts from whether an ink tool was set at first composition. Later tool changes do not
    // reset it.
    var handwriting by remember { mutableStateOf(state.noteInkTool != null) }
    // While an ink tool is set, writing is always true, so the toggle below cannot hide the
    // surface. Without a tool, the remembered flag decides.
    val writing = sticky || handwriting
    val sheet = sheets.sheet(note.id, note.pageIndex)
    // Only the second element, the text being edited, is read here.
    val editing: Pair<String, String>? = state.notePanelEdit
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
            if (sticky && editing == null) {
                // The toggle writes both the local flag and the sheet's own flag, so the icon and
                // the sheet's mode change together even though writing stays true.
                IconToggleButton(
                    checked = handwriting,
                    onCheckedChange = {
                        handwriting = it
                        sheet.handwriting = it
                    },
                    modifier = Modifier.size(32.dp),
                ) {
                    // The icon and its label name the mode the button switches to. In handwriting
                    // mode it offers typing, otherwise ink.
                    Icon(
                        if (handwriting) Icons.Outlined.FormatQuote else Icons.Outlined.Create,
                        contentDescription = Strings[if (handwriting) "reader.note.panel.type" else "reader.note.panel.inkit"],
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
        markup?.let { Passage(it) }
        // An open edit takes precedence over the ink surface and the read-only view.
        if (editing != null) {
            NoteEditor(
                editing.second,
                Strings["reader.note.save"],
                onSave = { state.notePanelEditSave(it) },
                onCancel = state::notePanelEditCancel,
                placeholder = if (note.kind == "text") Strings["reader.tool.text.placeholder"] else null,
            )
        } else if (writing) {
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
                        NoteCard(
                            displayContent(note.content, note.version),
                            PaletteColors.colorForToken(note.color),
                            typeset = hasInkStrokes(note.content),
                        )
                    }
            }
            // Resolution choices for a write conflict on this note.
            note.conflictKind?.let { ConflictChoices(state, note.id, it) }
            NoteButtons(state, note, markup)
        }
    }
}
