package com.bradania.mendeley.pdf

import android.graphics.RectF

/**
 * Hands out the text rects of one page, the fragment within a rect, and whole reading lines.
 */
interface ReadingLineSource {
    suspend fun rects(): List<RectF>
    suspend fun fragment(rect: RectF): LineFragment?
    /**
     * Builds one reading line from its box, a font size and the fragments that make it up.
     */
    suspend fun line(rect: RectF, size: Float, parts: List<LineFragment>): OpenPdfDocument.ReadingLine?
}
