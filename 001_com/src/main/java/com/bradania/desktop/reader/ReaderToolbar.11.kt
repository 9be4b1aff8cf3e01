package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
private fun goToPagePopupSurface(
    focus: FocusRequester,
    state: ReaderState,
    onDismiss: () -> Unit,
    textState: MutableState<TextFieldValue>,
) {
    // Delegating to the caller's state means reads and writes go through textState, so the
    // remembered handlers below always see the latest typed text.
    var text by textState
    Surface(
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            fun submitGoToPage() {
                // Input is trimmed before parsing; empty or non-numeric text skips navigation but
                // still closes the popup. No page range is checked here.
                text.text.trim().toIntOrNull()?.let { state.goToPage(it) }
                onDismiss()
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier =
                    Modifier
                        .width(160.dp)
                        .focusRequester(focus)
                        .onPreviewKeyEvent(
                            remember(state, onDismiss) {
                                // Enter submits the typed page, Escape closes the popup.
                                { event: KeyEvent ->
                                    when {
                                        // Only key-down is handled, so one Enter press submits
                                        // once; key-up and other events return false and reach the
                                        // field.
                                        event.type != KeyEventType.KeyDown -> false
                                        // Returning true consumes Enter before the field sees it.
                                        event.key == Key.Enter -> {
                                            submitGoToPage()
                                            true
                                        }
                                        event.key == Key.Escape -> {
                                            onDismiss()
                                            true
                                        }
                                        else -> false
                                    }
                                }
                            },
                        ),
                label = { goToPagePopupFieldLabel(state) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // Keyed on the same inputs as the key handler, so the button and Enter share one
            // submit path and the callback is rebuilt only when state or onDismiss changes.
            TextButton(onClick = remember(state, onDismiss) { ::submitGoToPage }) {
                Text("Go")
            }
        }
    }
}

@Composable
private fun syncIndicatorContent(state: ReaderState) {
    IconButton(
        onClick = remember(state) { { state.sync() } },
        modifier = ToolButtonSize,
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Sync")
    }
}
