/*
 * Sets an annotation's colour to the ReaderState.PALETTE entry selected by index.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

internal suspend fun AnnotationDocModel.recolorAnnotation(id: String, index: Int) =
    setColor(id, ReaderState.PALETTE[index])
