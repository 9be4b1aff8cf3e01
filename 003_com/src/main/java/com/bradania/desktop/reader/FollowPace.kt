/*
 * Runs pace.follow on the list, suspending until that call returns.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun followPace(pace: ScrollPace, list: LazyListState) = pace.follow(list)
