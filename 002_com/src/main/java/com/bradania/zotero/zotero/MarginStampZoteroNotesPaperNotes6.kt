package com.bradania.zotero.zotero

import com.bradania.zotero.ai.PaperCardNoteWriter

/** Writes [html] over the card note keyed by [notes] at the given version. */
internal fun notesNoteUpdate(
    writer: PaperCardNoteWriter,
    notes: String,
    groupId: String,
): suspend (String, Int) -> Int = { html, version -> writer.updateCardNote(notes, groupId, html, version) }
