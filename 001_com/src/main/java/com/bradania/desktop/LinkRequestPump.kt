package com.bradania.desktop

import com.bradania.desktop.export.NotesLinkInbox
import com.bradania.mendeley.paperadd.ScoutAddInbox
import kotlinx.coroutines.channels.Channel

/**
 * Queues the launch link, if any, then routes every link request: each one is offered
 * to the Scout add inbox first, and goes to the notes-link inbox only if the Scout
 * inbox did not accept it.
 */
suspend fun pumpLinkRequests(link: String?, linkRequests: Channel<String>) {
    // trySend never suspends; if the channel is full or closed, the launch link is dropped
    // silently.
    if (link != null) linkRequests.trySend(link)
    // Loops until the channel is closed; each request reaches at most one inbox.
    for (request in linkRequests) {
        val acceptedByScout = ScoutAddInbox.receive(request)
        if (!acceptedByScout) NotesLinkInbox.receive(request)
    }
}
