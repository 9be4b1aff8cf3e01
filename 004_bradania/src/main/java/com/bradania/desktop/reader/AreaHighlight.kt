/*
 * Turns a drawn page rectangle into an image or highlight annotation.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

// position built from the drawn rect, no text
internal suspend fun AnnotationDocModel.saveAreaHighlight(
    image: Boolean, rect: RectF, pageIndex: Int, color: Triple<Int, Int, Int>,
) {
    val kind = if (image) "image" else "highlight"
    // One rect feeds both the single position and the rect list, keeping them in step.
    add(kind, listOf(AnnotationPosition.fromPageRect(rect, pageIndex)),
        null, pageIndex, listOf(rect), colorRGB = color)
}
