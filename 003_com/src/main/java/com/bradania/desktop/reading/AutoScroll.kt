package com.bradania.desktop.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** Edge auto-scroll state while a drag selection runs past the viewport edge: the scroll
 * [velocity], the last [pointer] position, and the callback that keeps extending the selection. */
internal class AutoScroll {
    /**
     * Zero means no edge auto-scroll is running; the sign gives the scroll direction.
     */
    var velocity by mutableFloatStateOf(0f)
    var pointer: Offset = Offset.Zero
    var extend: ((ReadingCaret) -> Unit)? = null
}
