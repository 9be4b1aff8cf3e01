package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

private val ToolButtonSize: Modifier = Modifier.size(32.dp)

@Composable
private fun ToolbarHintMoments(state: ReaderState, toolsSpill: Boolean) {
    // Keep only the true pinned-mode overflow hint.
    val showSpill = toolsSpill && state.pinChrome
    // Returning early means nothing is composed or remembered unless pinned chrome and spilled
    // tools coincide.
    if (!showSpill) return
    // Saveable, so a dismissed hint stays null across recomposition and saved-state restore. It
    // always starts as TOOLS_SPILL because of the early return.
    var hint by rememberSaveable { mutableStateOf(if (showSpill) ToolbarHint.TOOLS_SPILL else null) }
    // First-run moment: if the Purple Crayon keystroke hasn't been learned yet, surface it
    // once ever, as an unobtrusive hint card.
    if (hint == null && !state.crayonFirstRunShown &&
        !state.discoveryLedger[DiscoveryMoment.PURPLE_CRAYON_KEYSTROKE]
    ) {
        // The flag is set in an effect after composition, so the crayon hint is offered once ever,
        // only after the spill hint is dismissed.
        LaunchedEffect(Unit) { state.crayonFirstRunShown = true }
        hint = ToolbarHint.CRAYON_KEYSTROKE
    }
    // The spacer sits inside the let, so no gap is left when no hint shows.
    hint?.let {
        Spacer(Modifier.height(6.dp))
        DiscoveryHintCard(
            hint = it,
            onDismiss = {
                state.discoveryLedger.surfaceAndDismiss(DiscoveryMoment.PINNED_MODE_OVERFLOW)
                hint = null
            },
            onOpenSettings = { seg -> hint = null; state.openSettings(seg) },
        )
    }
}

/** Small popup with a number field for jumping to a page. */
@Composable
private fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Focus is requested in an effect because the requester must be attached first.
    LaunchedEffect(Unit) { focus.requestFocus() }
    var text by remember { mutableStateOf(TextFieldValue("")) }

    fun submit() {
        // Empty or non-numeric input is ignored, and the popup closes either way. The range shown
        // in the label is not checked here.
        text.text.toIntOrNull()?.let { state.goToPage(it) }
        onDismiss()
    }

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
                onValueChange = { text = it },
                modifier = Modifier.width(160.dp).focusRequester(focus).onPreviewKeyEvent { e ->
                    // Enter jumps, Escape closes; other keys go to the field.
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes the key, so the field never receives Enter or
                    // Escape.
                    when (e.key) {
                        Key.Enter -> { submit(); true }
                        Key.Escape -> { onDismiss(); true }
                        else -> false
                    }
                },
                singleLine = true,
                label = { Text("Page (1–${state.pageCount})") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            TextButton(onClick = ::submit) { Text("Go") }
        }
    }
}

@Composable
private fun SyncIndicator(state: ReaderState) {
    // The 16dp icon sits inside the shared 32dp button size.
    IconButton(onClick = { state.sync() }, modifier = ToolButtonSize) {
        Icon(
            Icons.Default.CloudSync,
            "Sync",
            modifier = Modifier.size(16.dp),
        )
    }
}
