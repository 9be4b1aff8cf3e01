/*
 * Applies markup-note update and delete writes to the annotation model by note id.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.reader.MarkupNotes

internal suspend fun AnnotationDocModel.updateMarkupNote(write: MarkupNotes.Write, text: String) {
    // Any other write subtype throws ClassCastException before updating.
    write as MarkupNotes.Write.Update
    updateText(write.noteId, text)
}

internal suspend fun AnnotationDocModel.deleteMarkupNote(write: MarkupNotes.Write) {
    write as MarkupNotes.Write.Delete
    delete(write.noteId)
}
