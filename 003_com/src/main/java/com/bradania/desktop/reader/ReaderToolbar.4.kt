package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.help.HintId

// Shared button size for the toolbar controls.
val ToolButtonSize: Modifier = Modifier.size(32.dp)

/** Toggle button for the figure slot panel. */
@Composable
private fun FigureSlotButton(state: ReaderState) {
    // Drives the icon's pinned look: true whenever the figure slot holds a pinned id.
    val pinned = state.figureSlot.pinnedId != null
    IconTip(
        Strings.get("figureSlot.toggle"),
        KeyAction.FIGURE_SLOT,
        Modifier.hintAnchor(HintId.FIGURE_PANEL),
    ) {
        figureSlotIcon(state, pinned)
    }
}

/**
 * An [IconTip]-wrapped toggle tool button: [checked] marks the tool as active, [onClick] toggles
 * it and [icon] supplies the button content.
 */
@Composable
private fun ToolToggle(
    checked: Boolean,
    onClick: () -> Unit,
    label: String,
    /** Shortcut to attach to the tip, when the tool has one. */
    action: com.bradania.desktop.keys.KeyAction? = null,
    /** Modifier passed to the [IconTip], e.g. a help-hint anchor. */
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    IconTip(label, action, modifier) {
        toolToggleIcon(checked, onClick) { icon() }
    }
}

/**
 * Content of the "go to page" popup: a page-number field that submits on Enter and closes on
 * blur (click-away) or Escape.
 */
@Composable
private fun goToPagePopupContent(
    focus: androidx.compose.ui.focus.FocusRequester,
    state: ReaderState,
    onDismiss: () -> Unit,
    textState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = com.bradania.desktop.theme.Theme.colors.surface,
        contentColor = com.bradania.desktop.theme.Theme.colors.ink,
        tonalElevation = 3.dp,
        modifier =
            Modifier.onPreviewKeyEvent { ev ->
                if (ev.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
                    ev.key == androidx.compose.ui.input.key.Key.Escape
                ) {
                    // Preview handlers run before the child field sees the key. Returning true
                    // consumes Escape so it goes no further.
                    onDismiss()
                    true
                } else {
                    // All other keys, Enter included, pass through to the text field.
                    false
                }
            },
    ) {
        androidx.compose.foundation.text.BasicTextField(
            value = textState.value,
            onValueChange = { textState.value = it },
            textStyle =
                androidx.compose.ui.text.TextStyle(
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    fontSize = 12.sp,
                    color = com.bradania.desktop.theme.Theme.colors.ink,
                ),
            singleLine = true,
            cursorBrush =
                androidx.compose.ui.graphics
                    .SolidColor(com.bradania.desktop.theme.Theme.colors.accent),
            keyboardOptions =
                androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                    imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                ),
            keyboardActions =
                androidx.compose.foundation.text.KeyboardActions(onDone = {
                    val n = textState.value.text.trim().toIntOrNull()
                    if (n != null) {
                        // The field shows a 1-based page number while scrollToPage takes a
                        // zero-based index, so typing "5" scrolls to index 4. Text that does not
                        // parse as an integer skips the scroll, but the popup still closes.
                        state.scrollToPage(n - 1)
                    }
                    onDismiss()
                }),
            decorationBox = { inner ->
                Box(
                    modifier =
                        Modifier
                            .widthIn(min = 44.dp)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner field sits in a padded box at least 44 dp wide, so short page
                    // numbers still give a usable target.
                    inner()
                }
            },
            modifier =
                Modifier
                    .focusRequester(focus)
                    .onFocusChanged { if (!it.isFocused) onDismiss() },
        )
    }
}

// Go-to-page box below the toolbar; it takes focus on open with the current page number selected.
@Composable
private fun GoToPagePopup(
    state: ReaderState,
    onDismiss: () -> Unit,
) {
    // Starts as the 1-based current page with the whole text selected, so typing replaces it. For
    // example, currentPage 9 gives "10" with selection 0..2. remember has no keys, so this value
    // is captured only when the popup is first composed.
    val textState =
        androidx.compose.runtime.remember {
            androidx.compose.runtime.mutableStateOf(
                androidx.compose.ui.text.input.TextFieldValue(
                    text = (state.currentPage + 1).toString(),
                    selection =
                        androidx.compose.ui.text.TextRange(0, (state.currentPage + 1).toString().length),
                ),
            )
        }
    val focus = androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }
    // Runs once per popup. A failed focus request is swallowed so the popup still opens, just
    // without focus.
    androidx.compose.runtime.LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // The offset is in pixels, not dp: 40 px below the anchor. focusable = true lets the popup
    // take keyboard focus away from the reader.
    androidx.compose.ui.window.Popup(
        offset = androidx.compose.ui.unit.IntOffset(x = 0, y = 40),
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.PopupProperties(focusable = true),
    ) {
        goToPagePopupContent(focus, state, onDismiss, textState)
    }
}
