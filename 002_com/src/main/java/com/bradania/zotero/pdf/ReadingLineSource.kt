package com.bradania.zotero.pdf

import android.graphics.RectF

/**
 * Supplies a page's fragments and the lines built from them.
 */
interface ReadingLineSource {
    /** The bounds of the page's fragments. */
    suspend fun rects(): List<RectF>

    /** The fragment inside [rect], or null. */
    suspend fun fragment(rect: RectF): LineFragment?

    /**
     * The printable line built from [parts]; null where nothing prints.
     */
    suspend fun line(rect: RectF, size: Float, parts: List<LineFragment>): ReadingLine?

    /**
     * The lines one row carries. By default the single line from [line], if any.
     */
    suspend fun lines(rect: RectF, size: Float, parts: List<LineFragment>): List<ReadingLine> =
        listOfNotNull(line(rect, size, parts))

    /**
     * Hook for implementations that work with a row's layers; does nothing by default.
     */
    fun bands(parts: List<List<LineFragment>>, layerOf: IntArray) {
    }

    /**
     * Matches only the ASCII whitespace listed, not other Unicode spaces.
     */
    companion object {
        /** Runs of whitespace characters. */
        val WHITESPACE = Regex("[ \\t\\n\\x0B\\f\\r]+")
    }
}
