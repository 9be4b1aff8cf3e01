package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.debounce

/** Reports [ReaderState.currentPage] to [ReaderState.notePageShown] only once it has stayed
 *  unchanged for a moment, so scrolling past pages does not note each one. */
internal suspend fun notePagesShown(state: ReaderState) {
    snapshotFlow { state.currentPage }
        .debounce(800L)
        .collect(PageShownCollector(state))
}
