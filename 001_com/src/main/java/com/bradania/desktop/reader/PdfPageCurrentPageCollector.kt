/*
 * Sets the reader state's current page from each emitted index, skipping null values.
 */
package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

internal class PdfPageCurrentPageCollector(
    private val state: ReaderState,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        if (value != null) state.currentPage = value
    }
}
