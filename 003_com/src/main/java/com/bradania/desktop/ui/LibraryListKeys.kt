/*
 * Maps each key event to a library action through the current bindings. Only when the opener
 * reports success is the chord noted as used and the event consumed.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.keys.KeyScope

/**
 * The library list's keys: [KeyAction.LIBRARY_OPEN] opens the selected row, [KeyAction.LIBRARY_OPEN_BESIDE]
 * opens it beside the paper in view. [open] answers whether a row was opened. The list takes the
 * focus through [focus] when a row is selected.
 */
fun Modifier.libraryOpenKeys(focus: FocusRequester, open: (beside: Boolean) -> Boolean): Modifier =
    onPreviewKeyEvent { event ->
        val chord = Chord.of(event)
        val action = KeyBindings.actionFor(KeyScope.LIBRARY, chord)
        val opened = when (action) {
            KeyAction.LIBRARY_OPEN -> open(false)
            KeyAction.LIBRARY_OPEN_BESIDE -> open(true)
            else -> false
        }
        // The !! holds because opened can only be true in the two LIBRARY_OPEN branches. A chord
        // that opens nothing returns false and goes on to other handlers.
        if (opened) KeyBindings.noteUsed(action!!, chord)
        opened
    }.focusRequester(focus).focusable()
