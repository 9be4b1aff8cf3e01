package com.bradania.desktop.reader

import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.NoteInkSheet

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
