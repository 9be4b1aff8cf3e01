/*
 * Runs core reanchoring through the model's maintain, tagged "reanchor", passing the raw params
 * bytes along unchanged.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.core.BradaniaCore

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun AnnotationDocModel.reanchorAnnotations(params: ByteArray) {
    maintain("reanchor") { BradaniaCore.annotationsReanchor(it, params) }
}
