/*
 * Deletes each markup id carried by a remove decision from the annotation model, in list order.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.reader.MarkupRepeat
internal suspend fun AnnotationDocModel.deleteMarkups(decision: MarkupRepeat.Decision.Remove) {
    decision.ids.forEach { delete(it) }
}
