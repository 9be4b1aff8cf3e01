/*
 * Gives each markup id in a recolor decision the same caller-given colour; an empty id list
 * changes nothing.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.reader.MarkupRepeat
internal suspend fun AnnotationDocModel.recolorMarkups(
    decision: MarkupRepeat.Decision.Recolor,
    color: Triple<Int, Int, Int>,
) {
    decision.ids.forEach { setColor(it, color) }
}
