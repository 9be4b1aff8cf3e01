/*
 * Exposes deleting an annotation by its id as an extension on the annotation document model.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

suspend fun AnnotationDocModel.deleteAnnotation(id: String) {
    delete(id)
}
