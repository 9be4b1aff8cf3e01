/*
 * Passes each page index it receives straight to the reader state's notePageShown.
 */
package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

internal class PageShownCollector(private val state: ReaderState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = state.notePageShown(value)
}
