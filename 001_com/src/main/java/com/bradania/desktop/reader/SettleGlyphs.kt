/*
 * Hands a sha1 and its glyph address entries to the model's setGlyphs, adding no logic of its own.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnchorGlyphAddress
import com.bradania.mendeley.annotations.AnnotationDocModel

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun AnnotationDocModel.settleGlyphs(
    sha1: String,
    entries: List<AnchorGlyphAddress.Entry>,
) {
    setGlyphs(sha1, entries)
}
