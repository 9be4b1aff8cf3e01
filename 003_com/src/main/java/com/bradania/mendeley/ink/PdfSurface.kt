package com.bradania.mendeley.ink

/**
 * A PDF's stored strokes, keyed by page, together with the group count they were read at.
 */
class PdfSurface(
    val groupCount: Int,
    val pages: Map<Int, List<StoredStroke>>,
)
