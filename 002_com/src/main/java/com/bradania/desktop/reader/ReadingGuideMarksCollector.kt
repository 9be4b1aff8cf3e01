/*
 * Acts as a flow sink that holds no state of its own and passes each emission to the guide
 * session.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the session's marks on every emission. */
internal class ReadingGuideMarksCollector(private val session: ReadingGuideSession) : FlowCollector<Boolean> {
    /**
     * The changed flag is never read, so a false value triggers a refresh just as a true one does.
     */
    override suspend fun emit(changed: Boolean) {
        session.refreshMarks()
    }
}
