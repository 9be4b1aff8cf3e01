package com.bradania.desktop.keys

import androidx.compose.ui.input.key.Key

/**
 * Shorthands for declaring default bindings; ctrl already covers Cmd on macOS because of() folds
 * Meta into it.
 */
private fun ctrl(key: Key) = Chord.key(key, ctrl = true)
private fun ctrlShift(key: Key) = Chord.key(key, ctrl = true, shift = true)
private fun plain(key: Key) = Chord.key(key)
private fun alt(key: Key) = Chord.key(key, alt = true)
private fun ctrlAlt(key: Key) = Chord.key(key, ctrl = true, alt = true)
/**
 * Buttons 4 and 5 are the first two side buttons, both at or above FIRST_SIDE_BUTTON.
 */
internal val mouseBack = Chord.mouse(4)
internal val mouseForward = Chord.mouse(5)

/** Ctrl and Ctrl+Shift chords on the `=` and `;` keys. */
internal val plusAliases = listOf(
    ctrl(Key.Equals), ctrlShift(Key.Equals),
    ctrl(Key.Semicolon), ctrlShift(Key.Semicolon),
)
