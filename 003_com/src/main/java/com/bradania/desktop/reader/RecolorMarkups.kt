/*
 * Applies one color to every id in a recolor decision; any other decision kind makes the cast
 * throw.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.reader.MarkupRepeat

internal suspend fun AnnotationDocModel.recolorMarkups(decision: MarkupRepeat.Decision, color: Triple<Int, Int, Int>) {
    for (id in (decision as MarkupRepeat.Decision.Recolor).ids) setColor(id, color)
}
