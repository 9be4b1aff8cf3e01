/*
 * Function object that calls dismissSimilarFailed on the wrapped ReaderState when invoked.
 */
package com.bradania.desktop.reader

private class DismissSimilarFailedRef(private val receiver: ReaderState) : (() -> Unit) {
    override fun invoke() = receiver.dismissSimilarFailed()
}
