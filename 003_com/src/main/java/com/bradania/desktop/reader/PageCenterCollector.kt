/*
 * Stores each non-null page index as the current page; null values change nothing.
 */
package com.bradania.desktop.reader

import kotlinx.coroutines.flow.FlowCollector

internal class PageCenterCollector(private val state: ReaderState) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        value?.let { state.currentPage = it }
    }
}
