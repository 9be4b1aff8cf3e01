package com.bradania.mendeley.handwriting

import android.content.Context
import com.bradania.mendeley.search.LibraryTextIndex
import java.io.File

/**
 * Recognises the pages of a single document and returns a summary for
 * those pages only; an empty summary when no recognizer is available.
 */
internal suspend fun refreshSummary(
    context: Context,
    profileId: String,
    pdf: File,
): HandwritingIndexer.Summary {
    // The application context is taken so the index and recognizer never hold an activity.
    val app = context.applicationContext
    val recognizer = HandwritingIndexer.ready(app)
        ?: return HandwritingIndexer.Summary()
    // Passing the file limits the sources to this document's pages, so the summary counts nothing
    // else.
    val sources = HandwritingIndexer.pageSources(app, profileId, pdf)
    val store = LibraryTextIndex(app, profileId)
    return HandwritingIndexer.update(sources, recognizer, store)
}
