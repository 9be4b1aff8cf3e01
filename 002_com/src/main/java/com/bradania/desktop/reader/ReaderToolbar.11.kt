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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/**
 * Both button kinds share this size so they line up.
 */
private val ToolButtonSize = Modifier.size(42.dp)

/* ---------------- 부가 도구 토글 ---------------- */

/**
 * "그림 고정 슬롯" 토글 버튼. 켜져 있으면 아이콘이 primary 색으로 표시된다.
 */
@Composable
private fun figureSlotBody(state: ReaderState, pinned: Boolean) {
    // The click lambda is remembered per state, so it stays the same object across recompositions.
    IconButton(
        onClick = remember(state) { { state.toggleFigureSlot() } },
        modifier = ToolButtonSize,
    ) {
        figureSlotIcon(pinned)
    }
}

@Composable
private fun figureSlotIcon(pinned: Boolean) {
    Icon(
        imageVector = Icons.Outlined.PhotoLibrary,
        contentDescription = Strings.get("figureSlot.toggle"),
        tint = if (pinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** "켜짐 = 원형 배경(primaryContainer)" 방식의 도구 토글 공통 부분. */
@Composable
private fun toolToggleBody(
    checked: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // The new checked value is ignored and onClick is expected to flip the state itself, so the
    // shown state always comes from the caller.
    IconToggleButton(
        checked = checked,
        onCheckedChange = remember(onClick) { { _: Boolean -> onClick() } },
        modifier = ToolButtonSize,
    ) {
        // A 34dp circle inside the 42dp button leaves a 4dp margin on each side.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    color = if (checked) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
    }
}

/** 입력값은 숫자만 남기고 최대 6자리로 자른다. */
private fun goToPageInput(textState: MutableState<TextFieldValue>, v: TextFieldValue) {
    // Non-digits are dropped before the cut, so they never count toward the six: "12a3456789"
    // becomes "123456".
    val digits = v.text.filter(Char::isDigit).take(6)
    setGoToPageText(textState, v.copy(text = digits))
}

@Composable
private fun goToPageHint(state: ReaderState) {
    Text(Strings.get("reader.goto.hint", state.pageCount))
}
