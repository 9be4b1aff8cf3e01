package com.bradania.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import com.bradania.desktop.platform.SingleInstance

import java.awt.Window

import kotlinx.coroutines.channels.Channel

/** Fulfils "show the window" requests from a launching duplicate, and forwards
 *  its links; this waits on a channel rather than on anything inside the window. */
suspend fun listenForShowRequests(
    instance: SingleInstance,
    showRequests: Channel<Unit>,
    linkRequests: Channel<String>,
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    frame: MutableState<Window?>,
) {
    // Callbacks only enqueue with trySend, so the listener never blocks on window work.
    instance.listen(
        { showRequests.trySend(Unit) },
        { linkRequests.trySend(it) },
    )
    // Each queued request shows the window once; duplicates simply repeat the show.
    for (request in showRequests) show(windowState, windowVisible, frame)
}
