package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.ink.NoteInkSheet
import kotlinx.coroutines.launch

// The WritingArea composable: the pen and eraser toggles, the undo and redo buttons,
// the note text, and the handwriting area.
@Composable
private fun WritingArea(state: ReaderState, note: StoredHighlight, sheet: NoteInkSheet) {
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both toggles write the single sheet.tool field, so checking one replaces the other and
        // unchecking leaves NONE. At most one tool is active.
        IconToggleButton(
            checked = sheet.tool == NoteInkSheet.Tool.PEN,
            onCheckedChange = { on -> sheet.tool = if (on) NoteInkSheet.Tool.PEN else NoteInkSheet.Tool.NONE },
            modifier = Modifier.size(32.dp),
        ) {
            PenIcon()
        }
        IconToggleButton(
            checked = sheet.tool == NoteInkSheet.Tool.ERASER,
            onCheckedChange = { on -> sheet.tool = if (on) NoteInkSheet.Tool.ERASER else NoteInkSheet.Tool.NONE },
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
        baseColor = Color(note.colorArgb or 0xFF000000.toInt()),
        strokeColorArgb = InkPen.color.argb,
        strokeWidthPt = InkPen.width.points,
        hintText = Strings.get("reader.note.handwriting.placeholder"),
        writeHere = Strings.get("reader.note.handwriting"),
        modifier = Modifier.fillMaxWidth().height(360.dp),
    )
}
