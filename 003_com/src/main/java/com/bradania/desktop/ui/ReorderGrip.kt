/*
 * Builds the drag handle for one tile of a reorderable strip in Compose, along with endDrag, the
 * shared step that finishes a drag. ReorderGrip keeps per-grip state: a given-up flag, an armed
 * flag, a focus requester and a context-menu host. It hands these, together with the StripReorder
 * controller, to separate key and pointer handlers. endDrag takes the same controller, drop
 * callback and armed state. Callbacks are wrapped with rememberUpdatedState so the long-lived
 * handlers always reach the newest lambdas without being rebuilt.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.mendeley.reader.ReorderInput

/**
 * The grip of one tile in a [StripReorder] strip: dragging it along the strip lifts and moves the
 * tile, Escape gives the drag up, a tap hands focus back ([onFocus], as does the end of a drag),
 * and the secondary button or an accessibility action offers [contextItems].
 */
@Composable
fun <K : Any> BoxScope.ReorderGrip(
    ctl: StripReorder<K>,
    item: K,
    vertical: Boolean,
    contextItems: (ReorderInput) -> List<ContextMenuEntry>,
    onDrop: (List<K>) -> Unit,
    onFocus: () -> Unit,
) {
    // The handlers work on erased keys; the strip only ever holds K.
    @Suppress("UNCHECKED_CAST")
    val reorder = ctl as StripReorder<Any>
    // Each of these is remembered once per grip and shared with the handlers below. The armed
    // state the handlers receive is the same one the icon tint reads.
    val givenUp = remember { Flag() }
    val armed = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val menu = remember { ContextMenuHostState() }
    @Suppress("UNCHECKED_CAST")
    val currentOnDropped = rememberUpdatedState<(Any?) -> Unit> { order -> onDrop(order as List<K>) }
    val currentOnFocus = rememberUpdatedState(onFocus)
    val currentContextItems = rememberUpdatedState(contextItems)
    // Remembered, so a recomposition mid-drag (the grip arming) does not restart the gesture.
    val onKey = remember(reorder, item) { ReorderGripEscapeHandler(reorder, item, givenUp, currentOnDropped, currentOnFocus, armed) }
    // pointerInput is keyed on item, vertical and this handler, so the running gesture restarts
    // only when one of them changes.
    val gesture = remember(reorder, item, vertical) {
        ReorderGripGestureHandler(givenUp, vertical, reorder, item, currentOnDropped, currentOnFocus, armed, currentOnFocus, focus)
    }
    // A vertical strip gets a 16 by 32 dp grip at its start edge, and a horizontal one a 32 by 16
    // dp grip at the top, with the icon turned 90 degrees to match.
    Box(
        Modifier
            .align(if (vertical) Alignment.CenterStart else Alignment.TopCenter)
            .size(if (vertical) 16.dp else 32.dp, if (vertical) 32.dp else 16.dp)
            .focusRequester(focus)
            .onKeyEvent(onKey)
            .focusable()
            .contextMenuOpener(menu)
            .pointerInput(item, vertical, gesture)
            .pointerHoverIcon(PointerIcon.Hand)
            .semantics {
                // Accessibility actions are built from the entries requested with
                // ReorderInput.ACCESSIBILITY. Each one runs its entry's onClick and returns true
                // to report that it was handled.
                customActions = currentContextItems.value(ReorderInput.ACCESSIBILITY).map { entry ->
                    CustomAccessibilityAction(entry.label) { entry.onClick(); true }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.DragIndicator,
            contentDescription = null,
            // The lifted tile's grip is drawn in the accent colour.
            tint = if (armed.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(16.dp).rotate(if (vertical) 0f else 90f),
        )
        // The popup's entries come from a lambda that reads the latest contextItems with
        // ReorderInput.MENU, so the menu and the accessibility actions can offer different lists.
        ContextMenuPopup(menu) { currentContextItems.value(ReorderInput.MENU) }
    }
}

/**
 * Ends the lifted tile's drag: a drop commits the new order through [currentOnDropped] (nothing
 * when it landed where it started), otherwise every tile glides home. The grip is disarmed and
 * [currentOnDragEnded] runs either way.
 */
internal fun endDrag(
    reorder: StripReorder<Any>,
    currentOnDropped: State<(Any?) -> Unit>,
    currentOnDragEnded: State<() -> Unit>,
    armed: MutableState<Boolean>,
    dropped: Boolean,
) {
    // release yields the new order, or null when there is nothing to commit, and the safe call
    // skips the callback in that case. When there was no drop, cancel is used instead of release.
    if (dropped) reorder.release()?.let { currentOnDropped.value(it) } else reorder.cancel()
    // The grip is disarmed after release or cancel and before the end callback, so the tint
    // returns to normal however the drag ended.
    armed.value = false
    currentOnDragEnded.value()
}
