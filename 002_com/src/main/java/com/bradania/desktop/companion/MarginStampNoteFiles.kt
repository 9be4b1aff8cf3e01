/*
 * Reads and edits note companion files. withNote acquires a shared document, runs the work only if
 * it is a NoteDocument, and releases it in a finally block. cleanThrough builds on withNote to
 * rewrite a note's text.
 */
package com.bradania.desktop.companion

import com.bradania.desktop.platform.readBytesShared
import java.io.File

object MarginStampNoteFiles {
    const val TAG = "BradaniaStamps"

    fun read(file: File): NoteText? = runCatching { NoteText.decode(file.readBytesShared()) }.getOrNull()

    /**
     * If resolving the canonical path throws, this falls back to the absolute path.
     */
    fun canonical(file: File): String = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)

    suspend fun <T> withNote(file: File, work: suspend (NoteDocument) -> T): T? {
        val document = CompanionDocuments.acquire(file)
        return try {
            // A non-note document returns null, and the finally block still releases it.
            val note = document as? NoteDocument ?: return null
            note.poll()
            work(note)
        } finally {
            CompanionDocuments.release(document)
        }
    }

    /** Runs [clean] over the note's text; yields the text before and after. */
    suspend fun cleanThrough(file: File, clean: (String) -> String): Pair<String, String>? = withNote(file) { note ->
        val before = note.text
        // before is read ahead of edit, so the pair keeps the old text.
        val after = clean(before)
        note.edit(after)
        before to after
    }
}
