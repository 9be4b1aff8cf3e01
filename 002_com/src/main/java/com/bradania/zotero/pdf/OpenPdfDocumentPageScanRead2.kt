package com.bradania.zotero.pdf

/** The page's glyph clip: the probed one when [withClip], otherwise
 *  read from the page's text page. */
internal suspend fun openPdfDocumentPageScanRead2(
    withClip: Boolean,
    probed: OpenPdfDocument.ProbedPage,
    document: OpenPdfDocument,
    pageIndex: Int
): IntArray? {
    // Without a probed clip the text page is opened and finalized just for this read.
    if (!withClip) {
        return document.withTextPage(pageIndex, background = true) { page, tp ->
            PdfiumProbe.glyphClip(tp.address(), page.address())
        }
    }
    return probed.glyphClip
}
