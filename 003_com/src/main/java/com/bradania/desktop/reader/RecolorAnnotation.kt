/*
 * Sets an annotation's color to the ReaderState.PALETTE entry at the given index.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

private suspend fun AnnotationDocModel.recolorAnnotation(id: String, index: Int) = setColor(id, ReaderState.PALETTE[index])
