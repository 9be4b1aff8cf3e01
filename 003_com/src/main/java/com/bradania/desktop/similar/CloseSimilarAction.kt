/*
 * Wraps the reader state's closeSimilar call as a reusable no-argument callback.
 */
package com.bradania.desktop.similar

import com.bradania.desktop.reader.ReaderState

internal class CloseSimilarAction(private val state: ReaderState) : () -> Unit {
    override fun invoke() = state.closeSimilar()
}
