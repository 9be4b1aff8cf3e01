/*
 * Holds where a reader should land: a page and note mode, plus an optional annotation, block, text
 * range, quote and remote annotation id.
 */
package com.bradania.zotero.reader

import com.bradania.desktop.reader.NoteSource
import kotlin.ranges.IntRange

data class ReaderTarget(
    val page: Int,
    val mode: NoteSource.Mode,
    val annotationId: String?,
    val blockId: String?,
    val range: IntRange?,
    val quote: String?,
    val remoteAnnotationId: String? = null,
)
