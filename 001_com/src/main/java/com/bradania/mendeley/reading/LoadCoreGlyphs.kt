package com.bradania.mendeley.reading

import com.bradania.mendeley.core.CorePdfDocument
import com.bradania.mendeley.pdf.OpenPdfDocument

/** Opens the engine's glyph-level document for [this] document. */
internal fun OpenPdfDocument.loadCoreGlyphs(): CorePdfDocument = openCoreGlyphs()
