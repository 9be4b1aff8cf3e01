package com.bradania.desktop.reader

/** Turns one page from [pageIndex] in paged mode, on when [forward], back otherwise; nothing past either end. */
fun ReaderState.turnPage(flow: PageFlow, pageIndex: Int, forward: Boolean) {
    flow.turn(pageIndex, forward)?.let { listState.requestScrollToItem(it.pageIndex, it.offset) }
}
