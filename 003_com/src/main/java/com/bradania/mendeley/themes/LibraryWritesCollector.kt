/*
 * Collects a flow of Int values, ignores each value and calls onWrite once per emission.
 */
package com.bradania.mendeley.themes

import kotlinx.coroutines.flow.FlowCollector

private class LibraryWritesCollector constructor(private val onWrite: () -> Unit) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onWrite()
    }
}
