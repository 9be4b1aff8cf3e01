package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import java.awt.Window

/** Action that reveals the app's window. */
fun showWindowFromDialog(
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    frame: MutableState<Window?>,
) = { show(windowState, windowVisible, frame) }
