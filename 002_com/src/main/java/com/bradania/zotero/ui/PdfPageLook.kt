package com.bradania.zotero.ui

/**
 * How one page is presented: whether the page art is [darkened], and the page [color].
 */
data class PdfPageLook(val darkened: Boolean, val color: PageColor) {
    /**
     * This is null when the page is darkened or on paper, so no colour filter is applied.
     */
    val tintMatrix: FloatArray? get() = color.pageMatrix(darkened)
}
