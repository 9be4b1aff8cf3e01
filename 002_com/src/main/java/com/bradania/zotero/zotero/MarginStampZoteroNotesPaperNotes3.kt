package com.bradania.zotero.zotero

import com.bradania.zotero.ai.PaperCardNoteWriter

/** Writes [html] over the card note of the paper under [key] at the given version. */
internal fun paperNoteUpdate(
    writer: PaperCardNoteWriter,
    key: String,
    groupId: String,
): suspend (String, Int) -> Int = { html, version -> writer.updateCardNote(key, groupId, html, version) }
