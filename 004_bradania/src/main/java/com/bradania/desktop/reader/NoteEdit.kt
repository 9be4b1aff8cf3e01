/*
 * Replaces the text of an existing annotation, found by its id.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

internal suspend fun AnnotationDocModel.saveNoteEdit(id: String, text: String) =
    updateText(id, text)
