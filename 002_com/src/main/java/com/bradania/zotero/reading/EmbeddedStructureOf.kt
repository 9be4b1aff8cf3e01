package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.core.CorePdfDocument

/**
 * The core's embedded-structure facts for the first [pageCount] pages.
 */
private suspend fun CorePdfDocument.embeddedStructureOf(pageCount: Int): CoreEmbeddedStructure? = embeddedStructure(pageCount)
