package com.bradania.desktop.ui

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.keys.KeyMap
import com.bradania.desktop.keys.KeyScope

/**
 * The shortcuts reference.
 *
 * Keyboard rows come off [KeyAction]'s registry with the chords of the current [KeyBindings].
 * Consecutive actions sharing a row key merge into one row carrying all of their chords.
 * The mouse rows are fixed pointer gestures.
 */
object Shortcuts {
    /** One group per [KeyScope], then the fixed mouse gestures. */
    val groups: List<Pair<String, List<Shortcut>>>
        get() {
            // Read once per call, so every group in one listing is built from the same binding
            // map.
            val map = KeyBindings.current
            return KeyScope.entries.map { group -> group.titleKey to rows(group, map) } +
                ("keys.group.mouse" to mouseGestures())
        }

    /**
     * Actions listed in [group]: those whose first listed group is [group] come first, then
     * those borrowed from other groups. Consecutive actions with the same row key merge into one row.
     */
    private fun rows(group: KeyScope, map: KeyMap): List<Shortcut> {
        // The partition keeps registry order inside each half, so an action's own rows stay ahead
        // of borrowed ones while each half keeps its declared sequence.
        val actions = KeyAction.entries
            .filter { it.listedIn.contains(group) }
            .partition { it.listedIn.first() == group }
            .let { (own, borrowed) -> own + borrowed }
        val merged = mutableListOf<Pair<String, MutableList<List<String>>>>()
        for (action in actions) {
            val tokens = map.shownChordsOf(action).map { it.caps() }
            val last = merged.lastOrNull()
            // Only adjacent actions merge: two actions with the same row key but another row
            // between them give two rows.
            if (last?.first == action.rowKey) merged.last().second += tokens
            else merged += action.rowKey to tokens.toMutableList()
        }
        return merged.map { (key, caps) -> Shortcut(caps, key) }
    }

    /**
     * Pointer gestures are not bindable, so these rows never come from KeyBindings. Only the
     * command cap follows the platform; the Shift cap is a literal, not a translated string.
     */
    private fun mouseGestures(): List<Shortcut> = listOf(
        Shortcut(listOf(listOf(Chord.commandCap, Strings.get("keys.cap.wheel"))), "keys.wheel.zoom"),
        Shortcut(listOf(listOf("Shift", Strings.get("keys.cap.wheel"))), "keys.wheel.sideways"),
        Shortcut(listOf(listOf(Strings.get("keys.cap.wheelButton"), Strings.get("keys.cap.drag"))), "keys.wheel.drag"),
    )
}
