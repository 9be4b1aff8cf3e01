package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

/** Desktop editing path: stores the confirmed note text. */
internal suspend fun confirmNoteTextUpdate(
    doc: AnnotationDocModel,
    id: String,
    text: String,
) = doc.updateText(id, text)
