package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.core.CorePdfDocument

/**
 * The core's glyphs for one page.
 */
private suspend fun CorePdfDocument.pageGlyphsOf(page: Int): CorePageGlyphs? = glyphs(page)
