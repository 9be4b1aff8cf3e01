/*
 * Callback object that clears the reader state's conflict problem when invoked.
 */
package com.bradania.desktop.reader

class ReaderDismissConflictAction(private val state: ReaderState) : () -> Unit {
    override fun invoke() {
        state.dismissConflictProblem()
    }
}
