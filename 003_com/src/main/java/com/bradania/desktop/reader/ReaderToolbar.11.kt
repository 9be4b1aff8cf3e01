package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction

private val ToolButtonSize = Modifier.size(48.dp)

/**
 * Floating “go to page” box. Keys are previewed before the text field
 * sees them.
 */
@Composable
private fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    val focus = remember { FocusRequester() }
    // The field shows the 1-based page number while pageIndex is zero-based, so index 0 displays
    // as "1".
    var text by remember { mutableStateOf(TextFieldValue((state.pageIndex + 1).toString())) }
    // This runs after the first composition, once focusRequester has been attached to the field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val onDismissRequest = remember(onDismiss) { { onDismiss() } }

    fun commit() {
        // Empty input gives null, so the reader stays put but the popup still closes. The field
        // allows at most six digits, so the largest value (999999) always fits an Int. The typed
        // number is shifted back to zero-based: "5" goes to index 4.
        text.text.toIntOrNull()?.let { state.goToPage(it - 1) }
        onDismiss()
    }

    fun onKey(event: KeyEvent): Boolean {
        // Only KeyDown is acted on. Every other event type, and every other key, returns false and
        // reaches the text field unchanged.
        if (event.type != KeyEventType.KeyDown) return false
        // Returning true consumes Enter and Escape, so the single-line field never receives them.
        return when (event.key) {
            Key.Enter -> {
                commit()
                true
            }
            Key.Escape -> {
                onDismiss()
                true
            }
            else -> false
        }
    }

    Popup(alignment = Alignment.TopCenter, onDismissRequest = onDismissRequest, focusable = true) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Row(
                modifier = Modifier.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = text,
                    // Only digits, at most six of them.
                    onValueChange = { v -> text = v.copy(text = v.text.filter { it.isDigit() }.take(6)) },
                    modifier = Modifier
                        .width(160.dp)
                        .focusRequester(focus)
                        .onPreviewKeyEvent(remember(state, onDismiss) { ::onKey }),
                    label = { Text(Strings.get("reader.goto.hint", state.pageCount)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                TextButton(onClick = remember(state, onDismiss) { ::commit }) {
                    Text(Strings.get("reader.goto.go"))
                }
            }
        }
    }
}

/** An icon button that is highlighted while its tool/mode is active. */
@Composable
private fun ToolToggle(
    checked: Boolean,
    onClick: () -> Unit,
    label: String,
    action: KeyAction,
    modifier: Modifier = ToolButtonSize,
    icon: @Composable () -> Unit,
) {
    // One string feeds the tooltip, the popup and the accessibility text, e.g. "Highlight  (H)"
    // for a label "Highlight" bound to H.
    val description = "$label  (${action.binding()})"
    val tooltip = rememberTooltip(description)
    IconButton(
        onClick = onClick,
        modifier = modifier.then(tooltip.pointerModifier).semantics(mergeDescendants = true) {
            // When unchecked, selected is left unset rather than set to false.
            if (checked) selected = true
            tooltipText = description
        },
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = if (checked) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
            contentColor = if (checked) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        // The popup is placed inside the button's content so it anchors to the button.
        tooltip.AnchoredPopup(description)
        icon()
    }
}

@Composable
private fun SyncIndicator(state: ReaderState) {
    // A click asks the state to sync.
    IconButton(onClick = { state.sync() }, modifier = ToolButtonSize) {
        Icon(Icons.Default.Sync, Strings.ToolSync)
    }
}
