/*
 * A click handler that moves the shared reader state to one fixed page.
 */
package com.bradania.desktop.reader

internal class BookmarkPageClick(private val state: ReaderState,
                        private val page: Int) : Function0<Unit> {
    override fun invoke() {
        state.goToPage(page)
    }
}
