package com.bradania.desktop

import com.bradania.desktop.export.NotesLinkInbox

import kotlinx.coroutines.channels.Channel

/** Forwards notes deep links, including the one passed at launch, to the inbox. */
suspend fun forwardLinkRequests(launchLink: String?, linkRequests: Channel<String>) {
    // Queued before the loop so the launch link is delivered first, in order.
    launchLink?.let { linkRequests.trySend(it) }
    // Runs until the channel is closed, handling one link at a time.
    for (url in linkRequests) NotesLinkInbox.receive(url)
}
