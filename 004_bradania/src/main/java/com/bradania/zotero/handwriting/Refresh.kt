/*
 * Re-indexes one PDF for one user: a recognizer from ready, that PDF's page sources and the user's
 * LibraryTextIndex all go to update.
 */
package com.bradania.zotero.handwriting

import android.content.Context
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/** Re-indexes the handwritten pages of one PDF. */
suspend fun HandwritingIndexer.refresh(
    context: Context,
    pdf: File,
    userId: String = AccountStore.activeIdOrAnonymous,
): HandwritingIndexer.Summary {
    val app = context.applicationContext
    // No recognizer means an empty Summary and no index work.
    val recognizer = ready(app) ?: return HandwritingIndexer.Summary()
    return update(pageSources(app, userId, pdf), recognizer, LibraryTextIndex(app, userId))
}
