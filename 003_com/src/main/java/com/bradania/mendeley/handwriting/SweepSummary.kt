package com.bradania.mendeley.handwriting

import android.content.Context
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.search.LibraryTextIndex

/**
 * Every document's handwriting for the active profile, recognised in turn
 * within [budget] and stopped early when [isCancelled] says so; an empty
 * summary when no recognizer is available.
 */
internal suspend fun sweepSummary(
    context: Context,
    budget: Int,
    isCancelled: () -> Boolean,
): HandwritingIndexer.Summary {
    val app = context.applicationContext
    // The profile is read once here, so sources and store use the same profile even if the active
    // account changes mid-sweep.
    val profileId = AccountStore.getActiveIdOrAnonymous()
    val recognizer = HandwritingIndexer.ready(app)
        ?: return HandwritingIndexer.Summary()
    val sources = HandwritingIndexer.pageSources(app, profileId)
    val store = LibraryTextIndex(app, profileId)
    // Unlike a single refresh, this passes the budget, the true flag and the cancellation check to
    // update.
    return HandwritingIndexer.update(sources, recognizer, store, budget, true, isCancelled)
}
