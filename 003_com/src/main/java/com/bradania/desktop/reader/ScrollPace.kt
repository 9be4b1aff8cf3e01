package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tracks whether the continuous page scroll is turning pages quickly.
 */
@Stable
class ScrollPace {
    private val fastState = mutableStateOf(false)

    /** True while the scroll is turning pages quickly. */
    var fast: Boolean
        get() = fastState.value
        internal set(value) { fastState.value = value }

    /**
     * Watches [listState]: every scroll event is reported to [BackgroundWork]; two page
     * advances less than [FAST_PAGE_NANOS] apart mark the pace fast, and it drops back
     * 350 ms after the last advance.
     */
    suspend fun follow(listState: LazyListState) {
        coroutineScope {
            // Starts from the current page so the first emission, for an unchanged page, counts no
            // advance.
            var lastIndex = listState.firstVisibleItemIndex
            // Zero marks that no advance has been seen yet, so the first advance can't mark the
            // pace fast.
            var lastChange = 0L
            var settle: Job? = null
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
                .collect { (pageIndex, _) ->
                    BackgroundWork.noteScroll()
                    // Offset changes within a page still reach noteScroll but don't count as
                    // advances.
                    if (pageIndex == lastIndex) return@collect
                    val now = System.nanoTime()
                    if (lastChange != 0L && now - lastChange < FAST_PAGE_NANOS) fast = true
                    lastChange = now
                    lastIndex = pageIndex
                    // The pace idles back to normal after 350ms without advances.
                    settle?.cancel()
                    // Launched in the coroutineScope, so cancelling follow also cancels the
                    // pending reset.
                    settle = launch {
                        delay(350)
                        fast = false
                    }
                }
        }
    }

    companion object {
        // Two page advances closer than this make the scroll fast.
        const val FAST_PAGE_NANOS = 350_000_000L
    }
}
