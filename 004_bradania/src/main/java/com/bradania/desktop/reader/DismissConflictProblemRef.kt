/*
 * Function object that calls dismissConflictProblem on the wrapped ReaderState when invoked.
 */
package com.bradania.desktop.reader

private class DismissConflictProblemRef(private val receiver: ReaderState) : (() -> Unit) {
    override fun invoke() = receiver.dismissConflictProblem()
}
