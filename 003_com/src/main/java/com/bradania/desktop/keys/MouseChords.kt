package com.bradania.desktop.keys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Turns mouse events into [Chord]s handed to [onChord]. Events that already
 * have a consumed change are skipped.
 *
 * When [onChord] handles a chord, all of the event's changes are consumed.
 * While a binding is being recorded, events are left alone: recording must
 * not steal the input it is capturing.
 */
fun Modifier.mouseChords(
    pass: PointerEventPass = PointerEventPass.Main,
    onChord: (Chord) -> Boolean,
): Modifier = composed {
    // Reading through the updated state lets the loop call the newest lambda without restarting
    // pointer input whenever the caller passes a new one.
    val currentOnChord by rememberUpdatedState(onChord)
    val handler = remember(pass, currentOnChord) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(pass)
                    // Checked per event, so starting or stopping recording takes effect on the
                    // next event with no restart.
                    if (KeyBindings.recording) continue
                    if (event.changes.any { it.isConsumed }) continue
                    // Events that map to no chord are passed over untouched, leaving them for
                    // other handlers.
                    val chord = Chord.of(event) ?: continue
                    if (currentOnChord(chord)) event.changes.forEach { it.consume() }
                }
            }
        }
    }
    // Keyed on pass and handler, so changing the pass cancels the old loop and starts a new one.
    pointerInput(pass, handler)
}
