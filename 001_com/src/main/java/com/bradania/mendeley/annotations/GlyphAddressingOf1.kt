package com.bradania.mendeley.annotations

import com.bradania.mendeley.pdf.OpenPdfDocument

/** Opens the glyph pages of [pdf]. */
internal suspend fun openGlyphPages(pdf: OpenPdfDocument): AnchorGlyphAddress.Pages =
    PdfGlyphPages.open(pdf)
