package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

/** Re-settles the reader's anchors on every emission. */
private class SettleAnchorsCollector<T>(
private val state: ReaderState
) : FlowCollector<Unit> {

    /**
     * Each emission triggers a settle with true, and the emitted value itself is ignored.
     */
    override suspend fun emit(value: Unit) {
        state.settleAnchors(true)
    }

}
