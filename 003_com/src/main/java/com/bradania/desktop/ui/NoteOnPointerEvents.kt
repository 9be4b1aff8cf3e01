package com.bradania.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import com.bradania.desktop.library.UserActivity

/** Notes user activity on scrolls and on pointer events with a pressed pointer, observed in the initial pass. */
internal suspend fun AwaitPointerEventScope.noteOnPointerEvents() {
    // Loops until the pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass sees events before children, so activity is noted even if a child
        // consumes them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Moves without a pressed pointer, such as hover, are not counted.
        if (event.type == PointerEventType.Scroll || event.changes.any { it.pressed }) {
            UserActivity.note()
        }
    }
}
