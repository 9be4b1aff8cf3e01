/*
 * Callback that forwards a page number to the reader state's revealSourcePage.
 */
package com.bradania.desktop.reader

class ReaderRevealPageAction(
    private val state: ReaderState,
) : (Int) -> Unit {
    override fun invoke(page: Int) {
        state.revealSourcePage(page)
    }
}
