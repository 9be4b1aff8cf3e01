package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction

/**
 * Shared by every toolbar button. As a bare Modifier it adds nothing, so the buttons keep their
 * default size.
 */
private val ToolButtonSize = Modifier

@Composable
private fun FigureSlotButton(state: ReaderState) {
    val pinned = state.figureSlotPinned
    IconButton(
        onClick = { state.toggleFigureSlot() },
        modifier = ToolButtonSize,
    ) {
        Icon(
            Icons.Outlined.PhotoLibrary,
            contentDescription = Strings.get("figureSlot.toggle"),
            // Highlighted while the figure slot is pinned.
            tint = if (pinned) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}

@Composable
private fun ToolToggle(
    checked: Boolean,
    onClick: () -> Unit,
    label: String,
    action: KeyAction,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    IconToggleButton(
        checked = checked,
        onCheckedChange = { onClick() },
        modifier = ToolButtonSize,
    ) {
        // A 34dp circle behind the icon marks the checked state. It is transparent when unchecked,
        // so the button looks plain.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    color = if (checked) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
    }
}

private fun updateFromText(text: MutableState<TextFieldValue>, v: TextFieldValue) {
    // Keep only digits, at most six of them.
    text.value = v.copy(text = v.text.filter { it.isDigit() }.take(6))
}

@Composable
private fun PageHint(state: ReaderState) {
    // The hint gets the document's page count as its argument.
    Text(Strings.get("reader.goto.hint", state.pageCount))
}
