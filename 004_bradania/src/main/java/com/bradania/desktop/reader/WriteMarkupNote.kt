package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

/** Write the stored text of a text-markup annotation. */
internal suspend fun AnnotationDocModel.writeMarkupNote(markupId: String, text: String) =
    updateText(markupId, text)
