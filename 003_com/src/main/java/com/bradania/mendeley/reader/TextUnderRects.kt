package com.bradania.mendeley.reader

/**
 * Extracts the text under a set of page-space rectangles on a page.
 */
interface TextUnderRects {
    /**
     * Returns null when the rectangles cover no text.
     */
    suspend fun capture(pageIndex: Int, rects: List<PageBox>): CapturedText?
}
