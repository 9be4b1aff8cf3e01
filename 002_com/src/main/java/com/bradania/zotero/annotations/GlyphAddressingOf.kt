package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.OpenPdfDocument

/** Opens [pdf]'s glyph pages for [GlyphAddressing.Companion.of]. */

internal suspend fun GlyphAddressing.Companion.openGlyphPages(pdf: OpenPdfDocument): AnchorGlyphAddress.Pages? =
    PdfGlyphPages.open(pdf)
