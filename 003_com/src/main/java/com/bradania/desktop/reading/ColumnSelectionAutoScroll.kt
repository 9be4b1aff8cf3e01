package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.flow.collectLatest

/**
 * Drives edge auto-scroll while a column drag-selection is in progress, following the current
 * [AutoScroll.velocity]. Each velocity change restarts the follow step over the column geometry.
 */
internal suspend fun runColumnSelectionAutoScroll(
    drag: AutoScroll,
    listState: LazyListState,
    container: () -> LayoutCoordinates?,
    geometry: ReadingColumnGeometry,
) {
    // collectLatest cancels the running follow step when the velocity changes, so only one
    // auto-scroll loop runs at a time, always at the newest speed.
    snapshotFlow { drag.velocity }
        .collectLatest { velocity -> autoScrollColumn(velocity, listState, container, geometry, drag) }
}
