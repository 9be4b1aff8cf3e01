/*
 * Desktop deletion path: hands the confirmed note id to the document model's delete call and
 * returns that call's result.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

internal suspend fun confirmNoteDelete(
    doc: AnnotationDocModel,
    id: String,
) = doc.delete(id)
