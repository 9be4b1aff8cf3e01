/*
 * Holds a page and mode, optionally narrowed by annotation, block, range or quote.
 */
package com.bradania.desktop.reader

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
