/*
 * Maps window visibility to session analytics events.
 */
package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import com.bradania.zotero.observability.Analytics

/** [Analytics.sessionStarted] while shown, else [Analytics.sessionEnded]. */
internal fun trackWindowSession(windowState: WindowState, windowVisible: MutableState<Boolean>) {
    // A session counts as started only when the window is visible and not minimized. Each call
    // reports one event.
    if (windowVisible.value && !windowState.isMinimized) Analytics.sessionStarted()
    else Analytics.sessionEnded()
}
