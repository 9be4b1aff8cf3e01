package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

// A text field with confirm and cancel buttons and an optional second action.
@Composable
fun NoteEditor(
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    placeholder: String? = null,
    /** Optional label of a second action sitting between cancel and confirm. */
    second: String? = null,
    onSecond: (String) -> Unit = {},
) {
    // Remembered without a key, so a later change to initial does not reset what was typed.
    val text = remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Focus lands on the field the moment it mounts.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Cmd/Ctrl+Enter confirms, Escape cancels.
    val onKey = remember(onConfirm, onCancel) {
        { e: KeyEvent ->
            if (e.type != KeyEventType.KeyDown) {
                // Only key-down acts, so one press confirms once.
                false
            } else when {
                // Plain Enter is not consumed and still inserts a newline.
                e.key == Key.Enter && (e.isCtrlPressed || e.isMetaPressed) -> {
                    // Reads text.value when the key fires, so the handler sees current text though
                    // it is remembered only per callback pair.
                    onConfirm(text.value); true
                }
                e.key == Key.Escape -> { onCancel(); true }
                else -> false
            }
        }
    }
    OutlinedTextField(
        value = text.value, onValueChange = { text.value = it }, modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .onPreviewKeyEvent(onKey),
        placeholder = { if (placeholder != null) Text(placeholder) },
        maxLines = 8,
        minLines = 3,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Weighted spacer pushes the buttons to the end.
        Box(Modifier.weight(1f))
        TextButton(onClick = onCancel) { Text("Cancel") } // i18n-ignore
        if (second != null) {
            TextButton(onClick = { onSecond(text.value) }) { Text(second) }
        }
        // Blank text stays confirmable when initial was non-blank, so existing text can be
        // cleared; if both are blank, confirm is disabled. The keyboard shortcut skips this check.
        TextButton(onClick = { onConfirm(text.value) }, enabled = text.value.isNotBlank() || initial.isNotBlank()) {
            Text(confirmLabel)
        }
    }
}
