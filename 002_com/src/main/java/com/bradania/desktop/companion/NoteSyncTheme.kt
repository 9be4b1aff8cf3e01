package com.bradania.desktop.companion

import com.bradania.zotero.zotero.ThemeZoteroSend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A theme-note doc as the Zotero session's read/write face. The read is the loaded text;
 *  a write lands only while the doc still holds the base, is editable and not in conflict.
 *  [keep] records a pushed text on the IO dispatcher. */
internal class NoteSyncTheme(private val model: NoteDocument) : ThemeZoteroSend.Theme {

    override suspend fun read(): ThemeZoteroSend.Read? = model.zoteroRead()

    override suspend fun replace(base: String, text: String): Boolean {
        // A changed text since the read, a read-only doc or a conflict means the push must not
        // overwrite the doc; false reports that nothing was written.
        if (model.text != base || !model.editable || model.status == NoteDocument.Status.CONFLICT) return false
        model.edit(text)
        return true
    }

    override suspend fun keep(text: String, nowMillis: Long) {
        // The write to storage runs off the caller's dispatcher.
        withContext(Dispatchers.IO) { ThemeZoteroNotes.history(model.file, text, nowMillis) }
    }
}
