/*
 * Handles key-down events for the WebDAV browser list, returning true when a key is consumed and
 * false so that other handlers can still see the event. Up and Down arrows move the highlight and
 * write the same index to both highlighted and keyboardAt. Enter activates the highlighted item
 * through activate with the shared states. Backspace lists the parent folder, and Escape closes
 * through cancel. A key pressed with any modifier held is never handled.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.bradania.desktop.webdav.WebDavBrowseMode
import com.bradania.desktop.webdav.WebDavSession
import com.bradania.mendeley.webdav.WebDavBrowser
import com.bradania.mendeley.webdav.WebDavItem
import com.bradania.mendeley.webdav.WebDavProblem

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class WebDavBrowserKeyHandler(
    private val browser: WebDavBrowser,
    private val highlighted: MutableState<Int>,
    private val keyboardAt: MutableState<Int>,
    private val mode: WebDavBrowseMode,
    private val scope: CoroutineScope,
    private val openFailure: MutableState<WebDavProblem.Failure?>,
    private val loading: MutableState<Job?>,
    private val opening: MutableState<WebDavItem?>,
    private val session: WebDavSession,
    private val onOpened: (File, String) -> Unit,
    private val onClose: () -> Unit,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only plain key presses are handled, so key-up events and chords such as Ctrl+Down fall
        // through to other handlers.
        if (event.type != KeyEventType.KeyDown ||
            event.isCtrlPressed || event.isAltPressed || event.isMetaPressed || event.isShiftPressed
        ) {
            return false
        }
        val items = browser.items

        return when (event.key) {
            Key.DirectionDown ->
                true.also {
                    // coerceAtLeast runs last so that an empty list gives 0 and not -1. With 3
                    // items and the highlight at 2, the value 3 becomes 2. With no items,
                    // lastIndex is -1, which then becomes 0.
                    val newHighlight = (highlighted.value + 1).coerceAtMost(items.lastIndex).coerceAtLeast(0)
                    highlighted.value = newHighlight
                    // Both states get the same clamped index, so they stay equal after arrow
                    // navigation.
                    keyboardAt.value = newHighlight
                }

            Key.DirectionUp ->
                true.also {
                    // At index 0, the value -1 is clamped back to 0, so the highlight stays on the
                    // first row.
                    val newHighlight = (highlighted.value - 1).coerceAtMost(items.lastIndex).coerceAtLeast(0)
                    highlighted.value = newHighlight
                    keyboardAt.value = newHighlight
                }

            // getOrNull yields null when the highlight is out of range, for example on an empty
            // list. In that case nothing is activated and the key is not consumed.
            Key.Enter, Key.NumPadEnter ->
                items.getOrNull(highlighted.value)?.let { item ->
                    true.also {
                        activate(mode, browser, scope, openFailure, highlighted, keyboardAt, loading, opening, session, onOpened, item)
                    }
                } ?: false

            // When browser.parent is null, as at the top folder, nothing is listed and Backspace
            // is not consumed.
            Key.Backspace ->
                browser.parent?.let { parent ->
                    true.also { list(scope, openFailure, highlighted, keyboardAt, loading, browser, parent) }
                } ?: false

            // Escape is always consumed, whether or not a load or open is running.
            Key.Escape ->
                true.also { cancel(onClose, browser) }

            else -> false
        }
    }
}
