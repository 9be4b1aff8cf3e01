package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Window

/** Brings the single window to the front. */
internal fun showWindowCallback(
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    frame: MutableState<Window?>,
): () -> Unit = {
    showWindow(windowState, windowVisible, frame)
}
