/*
 * Callback object that calls dismissSimilarFailed on the reader state when invoked.
 */
package com.bradania.desktop.reader

class ReaderDismissSimilarAction(
    private val state: ReaderState,
) : () -> Unit {
    override fun invoke() {
        state.dismissSimilarFailed()
    }
}
