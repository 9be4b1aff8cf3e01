package com.bradania.desktop.keys

import androidx.compose.runtime.mutableStateOf

import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.ui.AppPrefs

/**
 * Resolves pressed chords to [KeyAction]s against the bindings currently in
 * effect ([current]), tracks the in-app "recording" capture state, and
 * rewrites tooltips so user-rebound shortcuts display correctly.
 */
object KeyBindings {
    /**
     * Re-read from AppPrefs on every access, so rebinds apply immediately.
     */
    val current: KeyMap get() = AppPrefs.keyMap

    /**
     * Compose state, so UI reading recording recomposes when capture starts or stops.
     */
    private val recordingState = mutableStateOf(false)

    /** True while an in-app control is capturing a chord; [matches] and
     *  [actionFor] stand down so shortcuts don't fire mid-rebind. */
    var recording: Boolean
        get() = recordingState.value
        set(value) { recordingState.value = value }

    fun matches(action: KeyAction, chord: Chord?): Boolean =
        chord != null && !recording && current.matches(action, chord)

    fun actionFor(scope: KeyScope, chord: Chord?): KeyAction? =
        if (chord != null && !recording) current.actionFor(scope, chord) else null

    /**
     * Record that [action] ran, tagged with how the chord got here and
     * whether the action's binding is customized.
     */
    fun noteUsed(action: KeyAction, chord: Chord?) {
        // A null chord is counted as KEY.
        val via =
            if (chord != null && chord.isMouse) Analytics.CommandVia.MOUSE_BUTTON
            else Analytics.CommandVia.KEY
        UsageMeter.commandUsed(action.id, via, remapped = current.isCustom(action))
    }

    // Matches a trailing parenthesised shortcut group, e.g.
    // "Zoom out (⌘-)" or "Redo (⇧⌘Z, Ctrl+Y)". The optional whitespace
    // before the paren is captured so the rewrite keeps the original
    // spacing.
    private val trailingShortcut = Regex("""(\s*)\([^()]*\)\s*$""")

    /**
     * Rewrites the trailing shortcut parenthetical in [label] for [action].
     * A custom-bound action shows its new primary chord; an action with no
     * remaining binding drops the parenthetical entirely. Tooltips for
     * default-bound actions pass through unchanged.
     */
    fun tooltip(label: String, action: KeyAction): String {
        // Read the map once so isCustom and shownChordsOf see the same bindings.
        val map = current
        if (!map.isCustom(action)) return label
        // A custom action whose label has no trailing parenthetical is returned unchanged.
        val match = trailingShortcut.find(label) ?: return label
        val primary = map.shownChordsOf(action).firstOrNull()
            ?: return label.substring(0, match.range.first)
        // Group 1 keeps the original spacing: "Redo  (⇧⌘Z, Ctrl+Y)" becomes "Redo  (" plus the
        // primary chord's text plus ")", and only the first shown chord appears.
        return label.substring(0, match.range.first) + match.groupValues[1] +
            "(${primary.text()})"
    }
}
