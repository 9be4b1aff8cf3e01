/*
 * Moves a free-text annotation by handing updateGeometry a one-element list holding the new
 * position.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

internal suspend fun AnnotationDocModel.moveFreeText(id: String, position: AnnotationPosition) =
    updateGeometry(id, listOf(position))
