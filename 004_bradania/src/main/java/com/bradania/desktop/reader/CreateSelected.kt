package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

// selects the freshly created annotation: the inserted highlight is the one
// whose id wasn't already in the list
internal suspend fun ReaderState.createSelected(
    model: AnnotationDocModel, add: suspend (AnnotationDocModel) -> Unit,
) {
    // Ids are taken before adding so the new annotation can be told apart afterwards.
    val before = model.highlights.map { it.id }.toHashSet()
    add(model)
    // If nothing new appears, the current selection is kept.
    model.highlights.firstOrNull { it.id !in before }?.let { selectAnnotation(it.id) }
}
