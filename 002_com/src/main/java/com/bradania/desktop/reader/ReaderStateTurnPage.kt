/*
 * Asks the page flow where a one-page turn lands and scrolls the reader's list there, in paged
 * mode only.
 */
package com.bradania.desktop.reader

/** Turns one page from [pageIndex] in paged mode, on when [forward], back otherwise; nothing past either end or outside paged mode. */
fun ReaderState.turnPage(flow: PageFlow, pageIndex: Int, forward: Boolean) {
    if (!flow.paged) return
    flow.turn(pageIndex, forward)?.let { listState.requestScrollToItem(it.pageIndex, it.offset) }
}
