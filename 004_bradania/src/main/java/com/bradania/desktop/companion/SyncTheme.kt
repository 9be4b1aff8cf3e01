package com.bradania.desktop.companion

import com.bradania.zotero.zotero.ThemeZoteroSend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The open note.  Editing goes through [NoteDocument]. */
internal class SyncTheme(private val model: NoteDocument) : ThemeZoteroSend.Theme {
    // A draft that never loaded is not an empty note, so it is not read.
    override suspend fun read(): ThemeZoteroSend.Read? =
        if (model.loads == 0) null
        else ThemeZoteroSend.Read(
            model.text,
            model.editable && model.status != NoteDocument.Status.CONFLICT,
        )

    // Replaces the text only if it still matches the base it was built on.
    override suspend fun replace(base: String, text: String): Boolean {
        // Editability and conflict are checked again because they can change between read and
        // replace. A stale base gives false rather than overwriting newer edits.
        if (model.text != base || !model.editable
            || model.status == NoteDocument.Status.CONFLICT
        ) return false
        // The change goes through the document's own edit, not a direct text assignment.
        model.edit(text)
        return true
    }

    // The history is written on the IO dispatcher.
    override suspend fun keep(text: String, nowMillis: Long) {
        withContext(Dispatchers.IO) { ThemeZoteroNotes.history(model.file, text, nowMillis) }
    }
}
