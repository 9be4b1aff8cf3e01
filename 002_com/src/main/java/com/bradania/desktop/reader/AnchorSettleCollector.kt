package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

// Settles the reader's anchors again on every emission.
internal class AnchorSettleCollector(
    private val reader: ReaderState,
) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored, so each emission only triggers a fresh settle with measuring.
     */
    override suspend fun emit(value: Unit) {
        reader.settleAnchors(force = true)
    }
}
