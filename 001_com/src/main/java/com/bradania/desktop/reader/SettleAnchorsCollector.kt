/*
 * Lets a Unit flow drive ReaderState.settleAnchors; the emitted value itself is ignored.
 */
package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

/** Each settle signal re-anchors, including marks. */
internal class SettleAnchorsCollector(
    private val owner: ReaderState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        owner.settleAnchors(includeMarks = true)
    }
}
