/*
 * Adapts ReaderState's structure-notice dismissal into a plain no-argument callback.
 */
package com.bradania.desktop.reader

internal class StructureNoticeDismisser(private val state: ReaderState) : () -> Unit {
    override operator fun invoke() = state.dismissStructureNotice()
}
