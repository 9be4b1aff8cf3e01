/*
 * One state holds the action being captured, and three things follow from it. A ShortcutRecorder
 * is remembered for it, KeyBindings.recording is switched on, and an empty focusable box takes the
 * focus so its preview key handler feeds keys to the recorder. The recorder's finishing callback
 * sets the state back to null, which drops the recorder and turns recording off. The rows are
 * built per KeyScope, and problemText turns a recorder problem into words.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.keys.KeyMap
import com.bradania.desktop.keys.KeyScope

/**
 * The shortcuts page with editing: each action that may be rebound, under its group, with its
 * chords. "Change" hands the keys pressed to a [ShortcutRecorder], which shows its problem, while
 * [KeyBindings.recording] keeps every shortcut quiet; "Reset" gives the action its factory chords
 * back. Each change goes through [onChange], which stores the map.
 */
@Composable
fun KeyMapEditor(onChange: (KeyMap) -> Unit) {
    val map = KeyBindings.current
    var capturing by remember { mutableStateOf<KeyAction?>(null) }
    // Keyed on capturing, so each newly chosen action gets a fresh recorder and null gives none.
    // The last lambda ends the capture by clearing capturing.
    val recorder = remember(capturing) { capturing?.let { ShortcutRecorder(it, store = onChange) { capturing = null } } }
    DisposableEffect(capturing) {
        KeyBindings.recording = capturing != null
        // onDispose runs before each change of capturing and when the page leaves composition.
        // Recording is therefore reset before the new value is set, and it is never left on after
        // the page closes.
        onDispose { KeyBindings.recording = false }
    }
    val focus = remember { FocusRequester() }
    Box(
        Modifier.onPreviewKeyEvent { event -> recorder?.onKey(event) ?: false }.focusRequester(focus).focusable(),
    )
    // The box asks for focus only when a capture starts, so the recorder receives the keys.
    // runCatching keeps a failed focus request inside the effect.
    LaunchedEffect(capturing) { if (capturing != null) runCatching { focus.requestFocus() } }
    for (scope in KeyScope.entries) {
        // An action that may be rebound is listed once, under the first scope in its listedIn. An
        // action with an empty listedIn appears nowhere, and a scope with no actions gets no
        // title.
        val actions = KeyAction.entries.filter { !it.fixed && it.listedIn.firstOrNull() == scope }
        if (actions.isEmpty()) continue
        SectionTitle(Strings.get(scope.titleKey))
        for (action in actions) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(Strings.get(action.labelKey), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // The row being captured shows the recorder's problem if there is one, else the
                // recording prompt. The other rows show their chords joined by a slash.
                Text(
                    if (capturing == action) recorder?.problem?.let(::problemText) ?: Strings.get("keys.recording")
                    else map.shownChordsOf(action).joinToString("  /  ") { it.text() },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton({ capturing = action }) { Text(Strings.get("keys.change")) }
                // Reset appears only for customised actions. It hands the reset map to onChange
                // and does not change the shown map itself.
                if (map.isCustom(action)) TextButton({ onChange(map.reset(action)) }) { Text(Strings.get("keys.reset")) }
            }
        }
    }
}

/** A [ShortcutRecorder.Problem] in words. */
private fun problemText(problem: ShortcutRecorder.Problem): String = when (problem) {
    ShortcutRecorder.Problem.Reserved -> Strings.get("keys.reserved")
    is ShortcutRecorder.Problem.Taken -> Strings.get("keys.taken", problem.holders.joinToString { Strings.get(it.labelKey) })
}
