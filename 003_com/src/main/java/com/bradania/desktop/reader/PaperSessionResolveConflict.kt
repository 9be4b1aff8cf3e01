/*
 * Hands a conflict id, the keep-local choice and the remote value to the annotation model.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

private class PaperSessionResolveConflict(private val id: String, private val keepLocal: Boolean, private val remote: String) {
    suspend fun run(model: AnnotationDocModel) {
        model.resolveConflict(id, keepLocal, remote)
    }
}
