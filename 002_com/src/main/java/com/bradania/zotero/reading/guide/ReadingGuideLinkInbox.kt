package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.guideLinkOpened
import com.bradania.zotero.ui.singletonStateOf

/**
 * Deep-link inbox for guide links. A received target waits here until the app shell takes
 * it, and the matching paper's reader takes its own copy. Cleared by [drop].
 */
object ReadingGuideLinkInbox {
    /** Pending target from a scheme url, consumed once by [take]. */
    var pending by singletonStateOf<ReadingGuideLink.Target?>(null)
        private set

    /** The target the open reader should act on, held until that paper's reader takes it. */
    var forReader by singletonStateOf<ReadingGuideLink.Target?>(null)
        private set

    /** Record [url] when it names a guide target; returns whether it did. */
    fun receive(url: String?, edition: BradaniaEdition = BradaniaEdition.current): Boolean {
        val target = ReadingGuideLink.target(url, edition) ?: return false
        request(target)
        return true
    }

    /** Record an already-validated target for both the app shell and the reader. */
    fun request(target: ReadingGuideLink.Target) {
        // Logged on every request, including repeats of the same target.
        Analytics.guideLinkOpened(target.via, target.open)
        // Both slots get the same target: the shell consumes pending while the reader consumes
        // forReader independently.
        forReader = target
        pending = target
    }

    /** Take and consume the pending target (one shot). */
    fun take(): ReadingGuideLink.Target? = pending.also { pending = null }

    /** Take the held target for [paperKey]'s reader, or null if it's for another paper (it keeps waiting). */
    fun takeForReader(paperKey: String): ReadingGuideLink.Target? {
        val target = forReader ?: return null
        // A target for another paper stays held, so the matching reader can still take it after
        // opening later.
        if (target.paperKey != paperKey) return null
        forReader = null
        return target
    }

    /** Clear both targets. */
    fun drop() {
        pending = null
        forReader = null
    }
}
