package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Window

/** Brings the window back. */
internal fun showWindowFromTrayCallback(
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    frame: MutableState<Window?>,
): () -> Unit = {
    showWindow(windowState, windowVisible, frame)
}
