package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.keys.KeyMap
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs

/**
 * Records a new shortcut for [action]: the next chord pressed becomes its key, unless it
 * conflicts. [onDone] is called once the recorder is finished.
 */
class ShortcutRecorder(
    val action: KeyAction,
    private val map: () -> KeyMap = { KeyBindings.current },
    private val store: (KeyMap) -> Unit = AppPrefs::updateKeyMap,
    private val onDone: () -> Unit,
) {
    /** The chord most recently heard. */
    var heard: Chord? by mutableStateOf(null)
        private set

    /** Why [heard] cannot be kept; null when there is no conflict. */
    var problem: Problem? by mutableStateOf(null)
        private set

    /**
     * Takes one raw key event. Escape cancels, Backspace/Delete clears the binding, Enter
     * reassigns a chord that is [Problem.Taken]; any other key is recorded as a chord.
     * The event is always consumed.
     */
    fun onKey(event: KeyEvent): Boolean {
        // Returning true on key-up too stops the release of a recorded key from reaching other
        // handlers.
        if (event.type != KeyEventType.KeyDown) return true
        // Escape, Backspace, Delete and Enter act as controls only without Ctrl, Meta or Alt; with
        // a modifier they are recorded as chords.
        val bare = !event.isCtrlPressed && !event.isMetaPressed && !event.isAltPressed
        when {
            bare && event.key == Key.Escape -> cancel()
            // Clearing closes the recorder straight away, whatever problem was showing.
            bare && (event.key == Key.Backspace || event.key == Key.Delete) -> {
                // Removes the action's binding.
                store(map().unbind(action))
                Analytics.keysRemapped(action.id, Analytics.RemapKind.CLEARED)
                onDone()
            }
            // Enter is a control only while a Taken conflict is pending; otherwise it falls
            // through and is recorded like any other key.
            bare && (event.key == Key.Enter || event.key == Key.NumPadEnter) &&
                problem is Problem.Taken -> reassign()
            else -> Chord.of(event)?.let(::onChord)
        }
        return true
    }

    /**
     * The new key. Free → stored, recorder closes. Not allowed, held by a fixed action, or
     * held by other actions → [problem] set and the recorder stays open.
     */
    fun onChord(chord: Chord) {
        // Kept even when rejected, so a later reassign knows which chord to bind.
        heard = chord
        val holders = map().holders(action, chord)
        // Each new chord replaces the previous problem, so a stale Taken never outlives the chord
        // it was about.
        problem =
            when {
                    !action.allows(chord) -> Problem.Reserved
                    // A fixed holder makes the chord Reserved even when non-fixed actions also
                    // hold it, so Enter cannot take it away.
                    holders.any { it.fixed } -> Problem.Reserved
                    holders.isNotEmpty() -> Problem.Taken(holders)
                    else -> null
                }
        if (problem == null) {
            store(map().assign(action, chord))
            Analytics.keysRemapped(action.id, Analytics.RemapKind.SET)
            onDone()
        }
    }

    /**
     * Assigns the heard chord to [action] even though other actions hold it. Does nothing
     * unless there is a heard chord and the current problem is [Problem.Taken].
     */
    fun reassign() {
        val chord = heard ?: return
        if (problem !is Problem.Taken) return
        // Reads the map afresh rather than reusing the holders found earlier, so edits made since
        // then are kept.
        store(map().assign(action, chord))
        Analytics.keysRemapped(action.id, Analytics.RemapKind.SET)
        onDone()
    }

    fun cancel() = onDone()

    /**
     * Why a heard chord cannot be kept. Reserved = not allowed for the action or held by a
     * fixed action; Taken = other actions already hold it.
     */
    sealed interface Problem {
        /** The chord cannot be bound to this action. */
        data object Reserved : Problem

        /** The chord is held by [holders]. */
        data class Taken(val holders: List<KeyAction>) : Problem
    }
}
