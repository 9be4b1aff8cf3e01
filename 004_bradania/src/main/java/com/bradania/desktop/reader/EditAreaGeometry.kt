/*
 * Updates an area annotation's geometry to a single position built from the given rectangle,
 * placed on the page index of the stored highlight row.
 */
package com.bradania.desktop.reader

import android.graphics.RectF

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StoredHighlight

suspend fun AnnotationDocModel.editAreaGeometry(
    id: String,
    rect: RectF,
    row: StoredHighlight,
) {
    updateGeometry(
        id,
        listOf(AnnotationPosition.fromPageRect(rect, row.pageIndex)),
    )
}
