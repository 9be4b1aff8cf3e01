package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument

/**
 * Opens the document in the core for its glyphs; null when there is
 * no core document.
 */
private suspend fun OpenPdfDocument.coreGlyphsCore(): CorePdfDocument? = openCoreGlyphs()
