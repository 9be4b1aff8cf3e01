package com.bradania.zotero.reader

import com.bradania.mendeley.reader.CapturedText

/**
 * Captures the text under highlight pen strokes on a page.
 */
interface TextUnderStroke {
    /**
     * The words under [strokes] on page [pageIndex], or `null` when there are none.
     */
    suspend fun capture(pageIndex: Int, strokes: List<HighlightPenStroke>): CapturedText?
}
