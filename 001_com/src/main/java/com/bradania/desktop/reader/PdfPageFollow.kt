package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState

/** Lets the scroll pace drive the page list. */
private class PdfPageFollow(
    private val pace: ScrollPace,
    private val list: LazyListState,
) {
    /**
     * Suspends for as long as the pace keeps following the list.
     */
    suspend fun run() = pace.follow(list)
}
