package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.EventQueue
import java.awt.Window

/** Brings the window back: visible, restored and in front. */
internal fun show(windowState: WindowState, windowVisible: MutableState<Boolean>, frame: MutableState<Window?>) {
    windowVisible.value = true
    windowState.isMinimized = false
    // Bringing the window to the front is an AWT call, so it is posted to the event queue and runs
    // after Compose has applied the visibility change. The frame stays null until the window's
    // first composition; a show before that makes the window visible but cannot raise it.
    EventQueue.invokeLater { frame.value?.toFront() }
}
