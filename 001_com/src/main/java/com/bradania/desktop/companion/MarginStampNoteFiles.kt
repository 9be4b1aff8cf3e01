package com.bradania.desktop.companion

import com.bradania.desktop.platform.readBytesShared
import com.bradania.desktop.companion.NoteText
import java.io.File

/** Helpers for the note files that hold margin stamps. */
internal object MarginStampNoteFiles {
    const val TAG = "BradaniaStamps"

    /**
     * Any failure to read or decode gives null instead of throwing.
     */
    fun read(file: File): NoteText? = runCatching { NoteText.decode(file.readBytesShared()) }.getOrNull()

    /** Canonical path, or the absolute path when it cannot be resolved. */
    fun canonical(file: File): String = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)

    /**
     * Runs [work] on the shared note document for [file] after polling it, and releases the
     * document afterwards. Returns null when the document is not a note.
     */
    suspend fun <T> withNote(file: File, work: suspend (NoteDocument) -> T): T? {
        val document = CompanionDocuments.acquire(file)
        try {
            val model = document as? NoteDocument ?: return null
            // Polling first means the work sees the current contents rather than a stale copy.
            model.poll()
            return work(model)
        } finally {
            // Released in finally, so the acquired document is returned even when it is not a
            // note, or when polling or the work throws.
            CompanionDocuments.release(document)
        }
    }

    /**
     * Applies [clean] to the note's text and saves the result. Returns the text before and after,
     * or null when the note cannot be edited, [clean] returns null, or after saving the note does
     * not hold exactly the cleaned text with nothing left unsaved.
     */
    suspend fun cleanThrough(file: File, clean: (String) -> String?): Pair<String, String>? =
        withNote(file) { document ->
            if (document.loads == 0 || !document.editable || document.status == NoteDocument.Status.CONFLICT) {
                return@withNote null
            }
            val before = document.text
            val after = clean(before) ?: return@withNote null
            document.edit(after)
            document.save()
            // Re-checked after saving, since the text may differ from what was written or work may
            // remain unsaved; either case yields null rather than a false before and after pair.
            if (document.text != after || document.hasUnsavedWork) return@withNote null
            before to after
        }
}
