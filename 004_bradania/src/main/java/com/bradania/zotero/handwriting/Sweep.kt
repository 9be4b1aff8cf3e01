/*
 * Sweeps the active user's library: page sources with no PDF filter, a recognizer from ready and
 * the user's LibraryTextIndex go to update, along with budget, true and isCancelled.
 */
package com.bradania.zotero.handwriting

import android.content.Context
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.zotero.AccountStore

/** Indexes the active library's handwritten pages within [budget], persisting the results. */
suspend fun HandwritingIndexer.sweep(context: Context, budget: Int, isCancelled: () -> Boolean = { false }):
    HandwritingIndexer.Summary {
    val app = context.applicationContext
    val userId = AccountStore.activeIdOrAnonymous
    // Without a recognizer, returns an empty Summary.
    val recognizer = ready(app) ?: return HandwritingIndexer.Summary()
    return update(
        pageSources(app, userId),
        recognizer,
        LibraryTextIndex(app, userId),
        budget,
        true,
        isCancelled,
    )
}
