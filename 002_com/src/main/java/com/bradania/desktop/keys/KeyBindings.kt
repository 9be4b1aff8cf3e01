package com.bradania.desktop.keys

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf

/**
 * The desktop face of [KeyMap]: the live custom map plus the recording flag the settings capture
 * pane raises so the workspace stops firing bindings beneath it, and tooltip assembly (a custom
 * binding replaces the label's trailing shortcut parens).
 */
object KeyBindings {
    /** True while the settings capture pane is listening — keys belong to it, not the workspace. */
    private val recordingState = singletonStateOf(false)
    /**
     * Read through on every access, so a changed map in AppPrefs takes effect at the next
     * keystroke without reinstalling anything.
     */
    val current: KeyMap get() = AppPrefs.keyMap

    /**
     * The trailing parenthesised shortcut run of a tooltip label ("Preferences (Ctrl+,)"),
     * with the whitespace before it captured as group 1.
     */
    private val trailingShortcut = Regex("""(\s*)\([^()]*\)\s*$""")
    /**
     * Set by the capture pane; while true, matches and actionFor report nothing for every chord.
     */
    var recording: Boolean
        get() = recordingState.value
        set(value) { recordingState.value = value }

    /**
     * Whether [chord] is [action]'s shortcut right now — false while a binding is being recorded,
     * so the new chord can't also fire what it currently points at.
     */
    fun matches(action: KeyAction, chord: Chord?): Boolean =
        chord != null && !recording && current.matches(action, chord)

    /** The action on [chord] within [scope], or null while recording (see [matches]). */
    fun actionFor(scope: KeyScope, chord: Chord?): KeyAction? =
        if (chord != null && !recording) current.actionFor(scope, chord) else null

    /**
     * Records that [action] just ran. [chord] is the keystroke that did it, when there was one —
     * a mouse chord counts as a mouse-button use, anything else as a key.
     */
    fun noteUsed(action: KeyAction, chord: Chord?) {
        // A null chord (no keystroke, e.g. a menu click) is counted as KEY, as is any non-mouse
        // chord.
        val via = if (chord != null && chord.isMouse) Analytics.CommandVia.MOUSE_BUTTON
                  else Analytics.CommandVia.KEY
        UsageMeter.commandUsed(action.id, via, remapped = current.isCustom(action))
    }

    /**
     * A tooltip label with its trailing shortcut parens replaced by [action]'s *current* binding,
     * or dropped when that binding shows no chord. Unchanged while stock or when [label] has no
     * trailing parens.
     */
    fun tooltip(label: String, action: KeyAction): String {
        // Read the map once so the isCustom check and the shown chords come from the same
        // snapshot.
        val map = current
        if (!map.isCustom(action)) return label
        // Only a parenthesised run at the very end is replaced; a label without one is returned as
        // given.
        val trailing = trailingShortcut.find(label) ?: return label
        // "Preferences (Ctrl+,)" becomes "Preferences (Ctrl+P)" when the first shown chord reads
        // Ctrl+P, or "Preferences" when no chord is shown; the captured whitespace keeps the
        // original spacing.
        val custom = map.shownChordsOf(action).firstOrNull()?.text()
            ?: return label.substring(0, trailing.range.first)
        return label.substring(0, trailing.range.first) + trailing.groupValues[1] + "($custom)"
    }
}
