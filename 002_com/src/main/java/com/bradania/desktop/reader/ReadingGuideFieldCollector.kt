package com.bradania.desktop.reader

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.flow.FlowCollector

/** Disarms find mode when no field is selected, otherwise arms it to check highlights against the field. */
internal class ReadingGuideFieldCollector(
    private val state: ReaderState,
    private val session: ReadingGuideSession,
) : FlowCollector<PaperCardField?> {
    override suspend fun emit(field: PaperCardField?) {
        if (field == null) {
            state.guideFind.disarm()
        } else {
            // The card is resolved once here and captured, so every later check uses the same
            // card.
            val card = session.card { state.guideCard() }
            // Markup is shown before arming so highlights are visible while find mode checks them.
            state.showMarkupForGuide()
            val find = state.guideFind
            find.arm(field) { session.check(it, field, card) }
        }
    }
}
