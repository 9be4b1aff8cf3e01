package com.bradania.zotero.pdf

/** The page rotation as the probe recorded it. */
internal fun openPdfDocumentPageScanRead1(probed: OpenPdfDocument.ProbedPage): Int {
    // The rotation comes from the probe and is not read again from the page.
    return probed.rotation
}
