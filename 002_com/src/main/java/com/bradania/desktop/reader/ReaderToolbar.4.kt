package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId

val ToolButtonSize = Modifier.size(34.dp)

@Composable
private fun FigureSlotButton(state: ReaderState) {
    // Read at composition, so a click unpins when pinned and otherwise pins the hovered figure; if
    // none is hovered it stays unpinned.
    val pinned = state.figureSlot.pinnedId != null
    IconTip(Strings.get("figureSlot.toggle"), KeyAction.FIGURE_SLOT, Modifier.hintAnchor(HintId.FIGURE_PANEL)) {
        Surface(
            onClick = { state.figureSlot.pinnedId = if (pinned) null else state.figureSlot.hoveredId },
            shape = RoundedCornerShape(5.dp),
            color = if (pinned) Color(0xFFFF6F00) else Color.Transparent,
            modifier = ToolButtonSize,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.PushPin, null, Modifier.size(18.dp), tint = if (pinned) Color.White else Color.Gray)
            }
        }
    }
}

@Composable
private fun ToolToggle(checked: Boolean, onClick: () -> Unit, label: String, action: KeyAction? = null, modifier: Modifier = Modifier, icon: @Composable () -> Unit) {
    IconTip(label, action, modifier) {
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(5.dp),
            color = if (checked) Color(0xFFFF6F00) else Color.Transparent,
            modifier = ToolButtonSize,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Icons left with their default tint pick up this color, so the icon follows the
                // checked state.
                CompositionLocalProvider(LocalContentColor provides if (checked) Color.White else Color.Gray) { icon() }
            }
        }
    }
}

@Composable
private fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    // The field opens with the current page in 1-based form, fully selected so typing replaces it;
    // page index 4 shows "5" with range 0..1. Because remember has no key, it keeps this first
    // value while the popup stays open.
    val textState = remember { mutableStateOf(TextFieldValue((state.currentPage + 1).toString(), TextRange(0, (state.currentPage + 1).toString().length))) }
    val focus = remember { FocusRequester() }
    // Focus the field once the popup is shown; a failed request is ignored
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Focusable so the field can take keys; the offset is in pixels, not dp.
    Popup(offset = IntOffset(0, 40), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(shape = RoundedCornerShape(5.dp), shadowElevation = 4.dp) {
            OutlinedTextField(
                value = textState.value,
                onValueChange = { textState.value = it },
                singleLine = true,
                modifier = Modifier.width(96.dp).focusRequester(focus).onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events get this far, so one press acts once; returning true
                    // stops Enter and Escape from reaching the text field.
                    when (event.key) {
                        // Enter jumps to the typed page (1-based), Escape just closes
                        Key.Enter -> {
                            // Empty or non-numeric text skips the jump, but the popup still
                            // closes; no range check is done here on the 0-based page passed on.
                            textState.value.text.toIntOrNull()?.let { state.goToPage(it - 1) }
                            onDismiss()
                            true
                        }
                        Key.Escape -> {
                            onDismiss()
                            true
                        }
                        else -> false
                    }
                },
            )
        }
    }
}
