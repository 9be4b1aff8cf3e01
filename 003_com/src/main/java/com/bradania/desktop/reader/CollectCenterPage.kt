/*
 * Follows the list layout and stores the page at its center in the reader state, passing each
 * distinct value on once.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectCenterPage(list: LazyListState, state: ReaderState) {
    snapshotFlow { centerPage(list.layoutInfo) }
        .distinctUntilChanged()
        .collect(PageCenterCollector(state))
}
