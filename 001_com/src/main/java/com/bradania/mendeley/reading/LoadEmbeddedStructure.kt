package com.bradania.mendeley.reading

import com.bradania.mendeley.core.CoreEmbeddedStructure
import com.bradania.mendeley.core.CorePdfDocument

/** Reads the embedded structure across [pages] pages via [CorePdfDocument.embeddedStructure]. */
internal fun CorePdfDocument.loadEmbeddedStructure(pages: Int): CoreEmbeddedStructure? =
    embeddedStructure(pages)
