package com.bradania.zotero.zotero

import com.bradania.zotero.ai.PaperCardNoteWriter

/** Reads the card note keyed by [notes]. */
internal fun notesNoteFetch(
    writer: PaperCardNoteWriter,
    notes: String,
    groupId: String,
): suspend () -> ThemeZoteroNoteState? = { writer.cardNote(notes, groupId) }
