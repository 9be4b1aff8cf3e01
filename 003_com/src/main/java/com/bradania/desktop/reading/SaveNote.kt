package com.bradania.desktop.reading

import com.bradania.mendeley.annotations.AnnotationDocModel

/** Persist the note text in the annotation doc. */
internal suspend fun AnnotationDocModel.saveNote(id: String, text: String) {
    // Only the text of the annotation with this id is updated here.
    updateText(id, text)
}
