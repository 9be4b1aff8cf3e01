package com.bradania.desktop.ui

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import java.io.File
import androidx.compose.runtime.getValue

/**
 * A [DragAndDropTarget] that accepts files dragged onto the window and hands them to
 * [onDrop] as plain [File]s.
 *
 * The target is [remember]ed so it is not rebuilt on recomposition. The two callbacks
 * are read through [rememberUpdatedState] so that each recomposition uses the latest
 * handlers instead of whatever was captured the first time the target was composed.
 */
@Composable
fun rememberFileDropTarget(
    onHover: (Boolean) -> Unit = {},
    onDrop: (List<File>) -> Unit,
): DragAndDropTarget {
    // Read through state so the remembered target always calls the newest handler, not the one
    // from the first composition.
    val currentOnDrop by rememberUpdatedState(onDrop)
    val currentOnHover by rememberUpdatedState(onHover)
    return remember {
        object : DragAndDropTarget {
            /**
             * Hover callbacks only fire for drags already accepted by shouldStartDragAndDrop.
             */
            override fun onEntered(event: DragAndDropEvent) {
                currentOnHover(true)
            }

            override fun onExited(event: DragAndDropEvent) {
                currentOnHover(false)
            }

            override fun onEnded(event: DragAndDropEvent) {
                // The drag may end without an exit event; clear the hover state anyway.
                currentOnHover(false)
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Hover is cleared before handling, so the highlight goes away even when the drop
                // is rejected.
                currentOnHover(false)
                // DroppedFiles turns the AWT transferable into files; an empty result is treated
                // as nothing usable.
                val files = DroppedFiles.of(event.awtTransferable)
                // Returning false reports the drop as not accepted, and onDrop is never called
                // with an empty list.
                if (files.isEmpty()) return false
                currentOnDrop(files)
                return true
            }
        }
    }
}

/** Attaches [target] to this modifier, only claiming drags that actually carry files. */
fun Modifier.fileDrop(target: DragAndDropTarget): Modifier =
    this.dragAndDropTarget(
        shouldStartDragAndDrop = { DroppedFiles.carriesFiles(it.awtTransferable) },
        target = target,
    )
