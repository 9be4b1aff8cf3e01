package com.bradania.desktop.keys

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf

/**
 * Entry point for shortcut handling: resolves [Chord]s against the current [KeyMap]
 * via [actionFor] and [matches].
 *
 * **Capture mode** ([recording]): while it is on, no chord matches any action, so
 * shortcuts do not fire while a binding is being recorded.
 *
 * **Tooltips**: [tooltip] replaces the trailing shortcut hint of a label with the custom
 * binding, or strips it when the action has no shown chord left.
 */
object KeyBindings {
    /**
     * Backed by observable state, so a change to capture mode reaches readers of recording and the
     * matching below.
     */
    private val recordingState: MutableState<Boolean> = singletonStateOf(false)

    /** The live binding set. */
    val current: KeyMap get() = AppPrefs.keyMap

    /** True while a binding is being captured: shortcut handlers must stand down. */
    var recording: Boolean
        get() = recordingState.value
        set(value) { recordingState.value = value }

    /** Whether [chord] triggers [action] in the current map. */
    fun matches(action: KeyAction, chord: Chord?): Boolean =
        chord != null && !recording && current.matches(action, chord)

    /** The action bound to [chord] in [scope], if any. */
    fun actionFor(scope: KeyScope, chord: Chord?): KeyAction? =
        if (chord == null || recording) null else current.actionFor(scope, chord)

    /** A shortcut was used: record the command usage with how it was triggered. */
    fun noteUsed(action: KeyAction, chord: Chord?) {
        // A null chord counts as a key trigger; only a mouse chord is reported as a mouse button.
        val via = if (chord?.isMouse == true) Analytics.CommandVia.MOUSE_BUTTON else Analytics.CommandVia.KEY
        UsageMeter.commandUsed(action.id, via, current.isCustom(action))
    }

    /**
     * [label] with its trailing parenthesized shortcut hint re-spelled for a customized
     * binding: the first shown chord replaces the parenthesized part, or the hint is
     * removed when no chord is shown. Labels of non-customized actions, or without a
     * trailing hint, are returned unchanged.
     */
    fun tooltip(label: String, action: KeyAction): String {
        // Read the map once so the custom check and the chord lookup see the same binding set.
        val map = current
        if (!map.isCustom(action)) return label
        // A label without a trailing parenthesized hint has nothing to re-spell and is returned as
        // is.
        val match = TRAILING_SHORTCUT.find(label) ?: return label
        val chord = map.shownChordsOf(action).firstOrNull()
        val before = label.substring(0, match.range.first)
        // For "Save (Ctrl+S)" with chord Ctrl+Shift+S this gives "Save (Ctrl+Shift+S)"; with no
        // shown chord it gives "Save" with the separator dropped.
        return if (chord == null) before else before + match.groupValues[1] + '(' + chord.text() + ')'
    }

    // "… (A)" at the very end; group 1 keeps the separator whitespace before the hint.
    // Parentheses elsewhere in the label stay intact.
    private val TRAILING_SHORTCUT = Regex("""(\s*)\([^()]*\)\s*$""")
}
