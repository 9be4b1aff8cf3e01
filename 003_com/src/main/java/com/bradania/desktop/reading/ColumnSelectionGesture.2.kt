package com.bradania.desktop.reading

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The column-mode mouse gesture: the drag auto-scroll runs in its own coroutine beside the
 * per-gesture click handling, which [awaitEachGesture] restarts after every completed gesture.
 */
private suspend fun PointerInputScope.columnSelectionGesture(
    drag: AutoScroll,
    listState: LazyListState,
    container: () -> LayoutCoordinates?,
    geometry: ReadingColumnGeometry,
    clicks: Ref.IntRef,
    lastDownTime: Ref.LongRef,
    lastDownPosition: Ref.LongRef,
    model: ReadingSurfaceModel,
    focus: FocusRequester,
) = coroutineScope {
    // The drag loop is launched as a sibling so it keeps running while awaitEachGesture waits;
    // coroutineScope cancels it when the pointer input scope ends.
    launch {
        drag.columnSelectionDrag(listState, container, geometry)
    }
    // Click counting lives in the refs passed in, so it carries over from one gesture restart to
    // the next.
    awaitEachGesture {
        columnSelectionClick(container, clicks, lastDownTime, lastDownPosition, model, geometry, drag, focus)
    }
}
