package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.help.HintId

@Composable
private fun FigureSlotButton(state: ReaderState) {
    // The icon shows the pinned state whenever pinnedId is set.
    val pinned = state.figureSlot.pinnedId != null
    IconTip(
        text = Strings.get("figureSlot.toggle"),
        action = KeyAction.FIGURE_SLOT,
        modifier = Modifier.hintAnchor(HintId.FIGURE_PANEL),
        icon = { FigureSlotIcon(state, pinned) },
    )
}

fun getToolButtonSize() = ToolButtonSize

@Composable
private fun ToolToggle(
    checked: Boolean,
    onClick: () -> Unit,
    label: String,
    action: KeyAction? = null,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    IconTip(
        text = label,
        action = action,
        modifier = modifier,
        icon = { ToolToggleButton(checked, onClick, icon) },
    )
}

@Composable
private fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    // Starts with the current (1-based) page number fully selected.
    val text = remember {
        // Remembered without keys, so page changes while open don't reset the field. For example,
        // currentPage 9 shows "10" with selection 0 to 2.
        mutableStateOf(TextFieldValue(
            text = (state.currentPage + 1).toString(),
            selection = TextRange(0, (state.currentPage + 1).toString().length),
        ))
    }
    // Remembered so the same requester stays attached across recompositions.
    val focus = remember { FocusRequester() }
    // The launch key is Unit, so focus is requested only once, when the popup opens. Any exception
    // from requestFocus is swallowed, so the popup still opens without focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Focusable popup just below the toolbar holding the page field.
    Popup(
        offset = IntOffset(0, 40),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) { GoToPageContent(focus, state, onDismiss, text) }
}
