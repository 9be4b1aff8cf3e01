/*
 * A callable click handler that sends the reader to an outline row's page index.
 */
package com.bradania.desktop.reader

private class OutlineJumpAction(
    private val state: ReaderState,
    private val row: ReaderState.OutlineRow,
) : () -> Unit {
    override fun invoke() {
        state.goToPage(row.pageIndex)
    }
}
