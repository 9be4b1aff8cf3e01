package com.bradania.desktop.reader

import com.bradania.desktop.reader.NoteSource

import kotlin.ranges.IntRange

/** A requested open position in the reader. */
data class ReaderTarget(
    val page: Int,
    val mode: NoteSource.Mode,
    val annotationId: String?,
    val blockId: String?,
    val range: IntRange?,
    val quote: String?,
    val remoteAnnotationId: String? = null,
)
