package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

// Applies one palette role to every markup id, then hands the highlight of the
// first id to the guide finder.
internal suspend fun AnnotationDocModel.applyMarkupEdit(
    ids: List<String>,
    reader: ReaderState,
    role: Triple<Int, Int, Int>,
) {
    ids.forEach { setColor(it, role) }
    // ids.first() throws on an empty list; only the first id's highlight reaches the guide finder,
    // and nothing is handed over if no highlight matches.
    highlights.firstOrNull { it.id == ids.first() }?.let { reader.guideFind.made(it) }
}
