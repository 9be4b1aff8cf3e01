package com.bradania.desktop.ui

import androidx.compose.ui.input.key.KeyEvent
import com.bradania.desktop.library.UserActivity

/** Notes user activity on every key event without consuming it. */
internal object NoteUserActivityKey : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        UserActivity.note()
        // Returning false leaves the key event unconsumed, so other handlers still receive it.
        return false
    }
}
