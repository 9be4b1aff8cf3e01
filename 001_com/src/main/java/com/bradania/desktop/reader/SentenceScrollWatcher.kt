/*
 * Watches whether the list is scrolling and feeds each change of that flag to the sentence link's
 * collector.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

private class SentenceScrollWatcher(
    private val sentenceLink: DesktopSentenceLink?,
    private val list: LazyListState,
) {
    suspend fun run() {
        // With no link, run returns without collecting anything.
        val link = sentenceLink ?: return
        snapshotFlow { list.isScrollInProgress }
            .collect(SentenceScrollCollector(link))
    }
}
