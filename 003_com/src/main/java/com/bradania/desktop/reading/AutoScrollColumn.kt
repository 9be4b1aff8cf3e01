package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.delay

/** Scrolls the column by [velocity] every frame, re-extending the
 * selection at the caret under the held pointer. */
internal suspend fun autoScrollColumn(
    velocity: Float,
    listState: LazyListState,
    container: () -> LayoutCoordinates?,
    geometry: ReadingColumnGeometry,
    drag: AutoScroll,
) {
    // A zero velocity returns at once instead of looping without moving.
    if (velocity == 0f) return
    while (true) {
        // Scrolls once every 16 ms, about 60 steps a second. The loop never ends itself, so the
        // caller must cancel it.
        delay(16)
        listState.scrollBy(velocity)
        // With no layout or caret, that step still scrolls but leaves the selection as it is.
        val layout = container() ?: continue
        val caret = geometry.caretAt(layout, drag.pointer) ?: continue
        drag.extend?.invoke(caret)
    }
}
