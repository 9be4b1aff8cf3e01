package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import com.bradania.desktop.i18n.Strings

/**
 * The pen tools' right-click menu: a mouse never draws, so its right button offers undo and
 * redo instead, at the page point that was clicked.
 */
internal class InkContextMenu {
    /** Where the menu is open: the page, and the page point ([ReaderState.pageHit]) when known. */
    class At(val pageIndex: Int, val x: Float?, val y: Float?)

    var at: At? by mutableStateOf(null)
        private set

    fun open(pageIndex: Int, x: Float?, y: Float?) {
        at = At(pageIndex, x, y)
    }

    fun dismiss() {
        at = null
    }
}

/** Opens the pen tools' undo/redo menu on page [pageIndex] at the page point ([x], [y]). */
internal fun ReaderState.openInkContextMenu(pageIndex: Int, x: Float?, y: Float?) = inkMenu.open(pageIndex, x, y)

/** The open ink menu of page [pageIndex], placed at its page point scaled by [pxPerPoint]. */
@Composable
internal fun InkContextMenuPopup(state: ReaderState, pageIndex: Int, pxPerPoint: Float) {
    val at = state.inkMenu.at?.takeIf { it.pageIndex == pageIndex } ?: return
    val x = ((at.x ?: 0f) * pxPerPoint).toInt()
    val y = ((at.y ?: 0f) * pxPerPoint).toInt()
    Box(Modifier.offset { IntOffset(x, y) }) {
        DropdownMenu(expanded = true, onDismissRequest = state.inkMenu::dismiss) {
            DropdownMenuItem(
                text = { Text(Strings.get("reader.undo")) },
                onClick = { state.inkMenu.dismiss(); state.undo() },
                enabled = state.canUndo,
            )
            DropdownMenuItem(
                text = { Text(Strings.get("reader.redo")) },
                onClick = { state.inkMenu.dismiss(); state.redo() },
                enabled = state.canRedo,
            )
        }
    }
}
