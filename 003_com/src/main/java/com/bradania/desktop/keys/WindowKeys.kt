package com.bradania.desktop.keys

import androidx.compose.ui.input.key.KeyEvent

/**
 * Window-level actions (open file, library toggle, settings, shortcuts,
 * close pane, dual pane, add PDF, shelf, paper cycling), dispatched through
 * [KeyBindings] under [KeyScope.WINDOW].
 *
 * [onKey] returns true only when a bound action was handled.
 */
class WindowKeys(
    private val openFile: () -> Unit,
    private val searchLibrary: () -> Unit,
    private val toggleLibrary: () -> Unit,
    private val openSettings: () -> Unit,
    private val showShortcuts: () -> Unit,
    private val closePane: () -> Unit,
    private val toggleDualPane: () -> Boolean, // returns whether it was handled
    private val addPdf: () -> Unit,
    private val toggleShelf: () -> Unit = {},
    /** Steps through the open PDFs by ±1; the key counts as handled only when this returns true. */
    private val cyclePapers: (Int) -> Boolean = { false },
) {
    fun onKey(event: KeyEvent): Boolean = onChord(Chord.of(event))

    // A null chord is passed to the lookup as is; an unbound chord returns false without calling
    // any action.
    fun onChord(chord: Chord?): Boolean {
        val action = KeyBindings.actionFor(KeyScope.WINDOW, chord) ?: return false
        val handled = when (action) {
            KeyAction.OPEN_FILE -> { openFile(); true }
            KeyAction.SEARCH_LIBRARY -> { searchLibrary(); true }
            KeyAction.TOGGLE_LIBRARY -> { toggleLibrary(); true }
            KeyAction.OPEN_SETTINGS -> { openSettings(); true }
            KeyAction.SHOW_SHORTCUTS -> { showShortcuts(); true }
            KeyAction.CLOSE_PANE -> { closePane(); true }
            KeyAction.DUAL_PANE -> toggleDualPane()
            KeyAction.ADD_PDF -> { addPdf(); true }
            KeyAction.TOGGLE_SHELF -> { toggleShelf(); true }
            KeyAction.NEXT_PAPER -> cyclePapers(1)
            // Moves back one PDF; whether the key counts as handled is left to the callback.
            KeyAction.PREVIOUS_PAPER -> cyclePapers(-1)
            else -> false
        }
        // Only handled actions are noted, so a dual-pane toggle or paper cycle that returns false
        // is never recorded as used.
        if (handled) KeyBindings.noteUsed(action, chord)
        return handled
    }
}
