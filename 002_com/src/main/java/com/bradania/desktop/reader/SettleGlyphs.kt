/*
 * Suspending public extension that hands the sha1 and entries to AnnotationDocModel.setGlyphs and
 * returns nothing itself.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnchorGlyphAddress
import com.bradania.zotero.annotations.AnnotationDocModel

suspend fun AnnotationDocModel.settleGlyphs(sha1: String, entries: List<AnchorGlyphAddress.Entry>) {
    setGlyphs(sha1, entries)
}
