package com.bradania.zotero.reader

import com.bradania.mendeley.reader.CapturedText
import com.bradania.mendeley.reader.PageBox

/**
 * Captures the text beneath a set of regions on one page.
 */
interface TextUnderRects {

    /**
     * Null when no text could be captured for the given regions.
     */
    suspend fun capture(pageIndex: Int, rects: List<PageBox>): CapturedText?
}
