package com.bradania.desktop.reader

import com.bradania.desktop.ai.followOwnKey

/** Follows the open document's own-key worker, reading the paint's latest overview on demand. */
internal class ReaderTranslationPaintOwnKeyFollower(private val paint: ReaderTranslationPaint) {
    suspend fun run() {
        // The overview is read through a lambda each time, so a later overview set on the paint is
        // seen without restarting this follower.
        com.bradania.desktop.ai.followOwnKey(paint.session, paint.state.paper.documentId) { paint.lastOverview }
    }
}
