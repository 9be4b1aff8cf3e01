/*
 * Cancels a grip's drag on Escape. Only an Escape key-down while this grip's own tile is lifted
 * ends the drag without a drop and consumes the event. Any other key passes through.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ReorderGripEscapeHandler(
    private val reorder: StripReorder<Any>,
    private val key: Any,
    private val givenUp: Flag,
    private val currentOnDropped: State<(Any?) -> Unit>,
    private val currentOnDragEnded: State<() -> Unit>,
    private val armed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.key == Key.Escape && event.type == KeyEventType.KeyDown && reorder.dragging && reorder.lifted == key) {
            // Tells the pointer gesture handler to ignore the rest of this press, so the release
            // neither taps nor drops.
            givenUp.value = true
            endDrag(reorder, currentOnDropped, currentOnDragEnded, armed, dropped = false)
            true
        } else {
            false
        }
}
