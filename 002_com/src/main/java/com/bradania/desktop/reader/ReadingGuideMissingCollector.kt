package com.bradania.desktop.reader

import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.flow.FlowCollector

/** Forgets missing results outside the live set, unless both it and the found set are empty. */
internal class ReadingGuideMissingCollector(private val session: ReadingGuideSession) : FlowCollector<Set<String>> {
    override suspend fun emit(live: Set<String>) {
        // When both sets are empty there is nothing to forget, so the call is skipped.
        if (live.isNotEmpty() || session.state.found.isNotEmpty()) {
            session.forgetMissing(live)
        }
    }
}
