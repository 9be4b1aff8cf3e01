package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

internal class SentenceScrollCollector(
    private val sentenceLink: DesktopSentenceLink,
) : FlowCollector<Boolean> {
    /**
     * Emissions of false, when scrolling stops, are ignored.
     */
    override suspend fun emit(value: Boolean) {
        // Tell the sentence link whenever a scroll starts.
        if (value) sentenceLink.scrolled()
    }
}
