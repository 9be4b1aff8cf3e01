package com.bradania.zotero.zotero

import com.bradania.zotero.ai.PaperCardNoteWriter

/** Reads the card note of the paper under [key]. */
internal fun paperNoteFetch(
    writer: PaperCardNoteWriter,
    key: String,
    groupId: String,
): suspend () -> ThemeZoteroNoteState? = { writer.cardNote(key, groupId) }
