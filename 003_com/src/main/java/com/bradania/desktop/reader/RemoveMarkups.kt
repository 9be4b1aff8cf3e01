/*
 * Deletes each id in a remove decision plus the given note ids; other decision kinds fail the
 * cast.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.reader.MarkupRepeat

internal suspend fun AnnotationDocModel.removeMarkups(decision: MarkupRepeat.Decision, notes: List<String>) {
    for (id in (decision as MarkupRepeat.Decision.Remove).ids + notes) delete(id)
}
