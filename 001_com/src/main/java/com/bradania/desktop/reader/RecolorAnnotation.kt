package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

/**
 * Recolor [id] to the palette entry [index].
 */
internal suspend fun recolorAnnotation(
    annotation: AnnotationDocModel,
    id: String,
    index: Int,
) {
    // The index must fall inside the palette; an out-of-range index throws before any color is
    // set.
    annotation.setColor(id, ReaderState.PALETTE[index])
}
