package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.reader.MarkupRepeat

/** Deletes every annotation named by a remove decision. */
internal suspend fun AnnotationDocModel.pressOnMarkupRemove(decision: MarkupRepeat.Decision) {
    // The cast throws ClassCastException if the decision is not a Remove; ids are deleted one by
    // one in list order.
    for (id in (decision as MarkupRepeat.Decision.Remove).ids) delete(id)
}
