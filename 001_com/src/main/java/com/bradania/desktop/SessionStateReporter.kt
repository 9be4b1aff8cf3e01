package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import com.bradania.mendeley.observability.Analytics

/**
 * Reports a session start while the window is visible and not minimized, and a
 * session end otherwise.
 */
suspend fun reportSessionState(windowState: WindowState, windowVisible: MutableState<Boolean>) {
    // A visible but minimized window counts as ended, so any state except visible and restored
    // reports a session end.
    if (windowVisible.value && !windowState.isMinimized) {
        Analytics.sessionStarted()
    } else {
        Analytics.sessionEnded()
    }
}
