/*
 * Handles key presses on the open shelf strip and returns true when an event is consumed. Fixed
 * keys come first: Escape hides the shelf, and unmodified arrows, Home and End move focus through
 * moveFocus, which writes the shared focused id and asks that entry's requester for focus. Other
 * keys are matched against the remappable bindings for the focused entry, and each matched action
 * notes its use.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.workspace.ShelfEntry
import com.bradania.desktop.workspace.Workspace

private class OpenShelfStripKeyHandler(
    private val workspace: Workspace,
    private val rtl: Boolean,
    private val entries: List<ShelfEntry>,
    private val focusedId: MutableState<String?>,
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val thisBox: BoxScope,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events fall through unconsumed, so each action runs on press only.
        if (event.type != KeyEventType.KeyDown) return false
        val chord = Chord.of(event)
        val id = currentFocusedId(focusedId)
        return when {
            // Focus movement + Escape are fixed keys, not part of the user-remappable key bindings.
            event.key == Key.Escape -> { workspace.hideShelf(); true }
            // In right-to-left layouts the arrows are swapped, so Right steps back one entry.
            event.key == Key.DirectionRight && !isModified(event) ->
                { moveFocus(entries, focusedId, focusRequesters, if (rtl) -1 else 1); true }
            event.key == Key.DirectionLeft && !isModified(event) ->
                { moveFocus(entries, focusedId, focusRequesters, if (rtl) 1 else -1); true }
            // Moving by the full size always clamps to an end: from index 2 of 3 entries, 2 - 3 =
            // -1 becomes 0.
            event.key == Key.MoveHome && !isModified(event) ->
                { moveFocus(entries, focusedId, focusRequesters, -entries.size); true }
            event.key == Key.MoveEnd && !isModified(event) ->
                { moveFocus(entries, focusedId, focusRequesters, entries.size); true }
            // Open and close actions need a focused entry; without one the event is left
            // unconsumed.
            id == null -> false
            // Checked before plain open, so if both bindings match the same chord this one wins.
            KeyBindings.matches(KeyAction.SHELF_OPEN_BESIDE, chord) -> {
                // A shelved document opens beside the active one.
                workspace.showFromShelfBeside(id)
                KeyBindings.noteUsed(KeyAction.SHELF_OPEN_BESIDE, chord)
                true
            }
            KeyBindings.matches(KeyAction.SHELF_OPEN, chord) -> {
                workspace.showFromShelf(id)
                KeyBindings.noteUsed(KeyAction.SHELF_OPEN, chord)
                true
            }
            KeyBindings.matches(KeyAction.SHELF_CLOSE, chord) -> {
                val idx = entries.indexOfFirst { it.documentId == id }
                // Focus goes to the entry after the closed one, else the second-to-last: closing C
                // in [A, B, C] gives B, and closing the only entry gives null.
                val next = entries.getOrNull(idx + 1) ?: entries.getOrNull(entries.size - 2)
                KeyBindings.noteUsed(KeyAction.SHELF_CLOSE, chord)
                workspace.closeFromShelf(id)
                // runCatching keeps an exception thrown by requestFocus from leaving the handler.
                if (next != null) thisBox.runCatching { focusRequesters[next.documentId]?.requestFocus() }
                true
            }
            else -> false
        }
    }
}

private fun currentFocusedId(focusedId: MutableState<String?>): String? = focusedId.value

/** True while a modifier is held, so the plain arrow, Home and End focus moves leave chords alone. */
private fun isModified(event: KeyEvent): Boolean =
    event.isCtrlPressed || event.isAltPressed || event.isMetaPressed || event.isShiftPressed

/**
 * Moves the focus [by] entries along the strip, clamped to its ends. Without a focused entry a
 * forward move starts before the first entry and a backward one after the last.
 */
private fun moveFocus(
    entries: List<ShelfEntry>,
    focusedId: MutableState<String?>,
    focusRequesters: SnapshotStateMap<String, FocusRequester>,
    by: Int,
) {
    if (entries.isEmpty()) return
    val at = entries.indexOfFirst { it.documentId == focusedId.value }
    // With 3 entries and none focused, by = 1 goes from -1 to index 0, and by = -1 goes from 3 to
    // index 2.
    val from = if (at >= 0) at else if (by < 0) entries.size else -1
    val next = entries[(from + by).coerceIn(0, entries.lastIndex)]
    focusedId.value = next.documentId
    runCatching { focusRequesters[next.documentId]?.requestFocus() }
}
