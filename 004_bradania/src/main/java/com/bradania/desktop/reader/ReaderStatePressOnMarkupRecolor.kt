package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.reader.MarkupRepeat

/** Gives every annotation named by a recolor decision the given colour. */
internal suspend fun AnnotationDocModel.pressOnMarkupRecolor(
    decision: MarkupRepeat.Decision,
    color: Triple<Int, Int, Int>,
) {
    // The cast throws ClassCastException unless the decision is a Recolor; each listed id gets the
    // same colour, one call per id.
    for (id in (decision as MarkupRepeat.Decision.Recolor).ids) setColor(id, color)
}
