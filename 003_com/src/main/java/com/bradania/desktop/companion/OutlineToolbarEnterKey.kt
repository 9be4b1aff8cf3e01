package com.bradania.desktop.companion

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Press Enter in the custom template field to add it. Returns whether the key was consumed. */
internal fun outlineToolbarEnterKey(
    e: KeyEvent,
    onTemplate: (String) -> Unit,
    other: MutableState<String>,
): Boolean =
    if (e.type == KeyEventType.KeyDown && e.key == Key.Enter && other.value.isNotBlank()) {
        // The template is added trimmed; whitespace-only input is never added and leaves the key
        // unconsumed.
        onTemplate(other.value.trim())
        // Clearing the field afterwards keeps a repeated Enter from adding it twice.
        other.value = ""
        true
    } else {
        false
    }
