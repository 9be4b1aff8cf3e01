package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.core.BradaniaCore

/**
 * Reanchor the model's document with [params], adopting the rebuilt bytes only when they
 * differ from the current ones. A model without a document is left alone.
 */
internal suspend fun reanchorDocument(model: AnnotationDocModel, params: ByteArray) {
    // Without a document there is nothing to reanchor, and the core is never called.
    val doc = model.doc ?: return
    val moved = BradaniaCore.annotationsReanchor(doc, params)
    // Content comparison, not identity, so an unchanged rebuild never triggers adopt.
    if (!moved.contentEquals(doc)) model.adopt(moved)
}
