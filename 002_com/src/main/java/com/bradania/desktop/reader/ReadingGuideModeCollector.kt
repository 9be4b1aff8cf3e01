package com.bradania.desktop.reader

import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.flow.FlowCollector

/** Clears the noted selection whenever the reader is not in reading mode. */
internal class ReadingGuideModeCollector(private val session: ReadingGuideSession) : FlowCollector<ReaderState.Mode> {
    override suspend fun emit(mode: ReaderState.Mode) {
        // Leaving reading mode drops the noted selection; entering it keeps whatever is noted.
        if (mode != ReaderState.Mode.READING) {
            session.noteSelection(null)
        }
    }
}
