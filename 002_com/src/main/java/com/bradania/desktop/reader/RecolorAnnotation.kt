package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

// Sets the annotation's colour to the palette entry at the given index.
internal suspend fun AnnotationDocModel.recolorAnnotation(id: String, index: Int) {
    // An index outside PALETTE throws before any colour is set.
    setColor(id, ReaderState.PALETTE[index])
}
