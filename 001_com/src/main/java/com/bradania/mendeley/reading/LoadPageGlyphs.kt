package com.bradania.mendeley.reading

import com.bradania.mendeley.core.CorePageGlyphs
import com.bradania.mendeley.core.CorePdfDocument

/** Reads [page]'s glyphs via [CorePdfDocument.glyphs], using its default options. */
internal fun CorePdfDocument.loadPageGlyphs(page: Int): CorePageGlyphs? = glyphs(page)
