package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import com.bradania.desktop.platform.SingleInstance
import java.awt.Window
import kotlinx.coroutines.channels.Channel

/**
 * One long-running receiver for two kinds of message from the single-instance listener: bring
 * the window to the front, and open a note link.
 */
internal suspend fun listenForInstanceRequests(
    instance: SingleInstance,
    showRequests: Channel<Unit>,
    notesLinks: Channel<String>,
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    frame: MutableState<Window?>,
) = instance.listen(
    onLink = { link -> notesLinks.trySend(link) },
    onShow = { showRequests.trySend(Unit) },
).let { for (request in showRequests) showWindow(windowState, windowVisible, frame) }
