package com.bradania.desktop.export

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.observability.Analytics

/**
 * Buffers a notes link request until something takes it. Held in observable state so a request that
 * arrives before anything is listening is kept rather than lost.
 */
internal object NotesLinkInbox {
    /** The place a link asked to be opened, waiting to be taken out of this inbox. */
    var pending: NotesLink.Place? by mutableStateOf(null)
        /**
         * Only receive and take change this, so a place can't be set or dropped from outside the
         * inbox.
         */
        private set

    /**
     * Accepts a raw link. Anything that is not a notes link is ignored; a recognised one is remembered
     * until it's taken.
     *
     * @return `true` if a link was buffered.
     */
    fun receive(link: String?): Boolean {
        // A null or unrecognised link returns here before anything is counted or stored.
        val place = NotesLink.place(link) ?: return false
        Analytics.featureUsed(Analytics.Feature.NOTES_FOLDER_LINK)
        // A newer link replaces one that hasn't been taken yet; only the latest place is kept.
        pending = place
        return true
    }

    /** Returns the waiting place and clears it, so it is handed out only once. */
    fun take(): NotesLink.Place? = pending.also { pending = null }
}
