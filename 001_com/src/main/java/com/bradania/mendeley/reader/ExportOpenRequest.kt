package com.bradania.mendeley.reader

import com.bradania.zotero.reader.NextOpenRequest

/**
 * A request for the next open of a paper to show the export dialog, separate from the other
 * NextOpenRequest objects.
 */
object ExportOpenRequest : NextOpenRequest() {
    /** Whether the export dialog was asked for [paper]; the request is used up either way. */
    fun isAsked(paper: String?): Boolean = take(paper)
}
