package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.StoredHighlight

/** Drops an annotation together with the note anchored to it. */
internal suspend fun AnnotationDocModel.deleteAnnotation(
    id: String,
    note: StoredHighlight?,
) {
    delete(id)
    // A missing note is skipped, so an annotation without one deletes only itself.
    if (note != null) delete(note.id)
}
