/*
 * Marks the paper as read on the backend; only if that call succeeds is the document recorded as
 * pushed.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.library.ReadingStateStore

internal class PaperSessionRecordVisit(
    private val backend: PaperSyncBackend,
    private val session: PaperSession
) {
    suspend fun run() {
        // Any failure from markRead is swallowed without logging.
        Result.runCatching { backend.markRead() }
            .onSuccess {
                ReadingStateStore.markPushed(session.paper.documentId)
            }
    }
}
