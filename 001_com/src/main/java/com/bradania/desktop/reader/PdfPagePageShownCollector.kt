/*
 * Passes every emitted page index to the reader state's notePageShown, unfiltered.
 */
package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

internal class PdfPagePageShownCollector(private val state: ReaderState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        state.notePageShown(value)
    }
}
