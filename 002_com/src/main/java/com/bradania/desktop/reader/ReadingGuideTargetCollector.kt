package com.bradania.desktop.reader

import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.flow.FlowCollector

/** When a target for this paper arrives, takes it from the inbox and follows it. */
internal class ReadingGuideTargetCollector(
    private val paperKey: String,
    private val session: ReadingGuideSession,
) : FlowCollector<ReadingGuideLink.Target?> {
    override suspend fun emit(target: ReadingGuideLink.Target?) {
        // A null target or one for another paper is ignored; the inbox is only drained for this
        // paper.
        if (target?.paperKey == paperKey) {
            // The inbox may already be empty, in which case nothing is followed.
            ReadingGuideLinkInbox.takeForReader(paperKey)?.let(session::follow)
        }
    }
}
