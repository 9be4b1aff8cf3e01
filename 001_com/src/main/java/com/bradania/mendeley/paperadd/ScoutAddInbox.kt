package com.bradania.mendeley.paperadd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.mendeley.observability.DiagnosticLog
import com.bradania.zotero.ui.singletonStateOf

/**
 * Holds a Scout add request received by an activity until the library takes it.
 */
object ScoutAddInbox {
    var pending by singletonStateOf<ScoutAddRequest?>(null)
        private set

    /**
     * The activity's half: say whether [link] was a Scout add at all, and keep the parsed
     * request. A link that fails to parse is logged and still returns true.
     */
    fun receive(link: String?): Boolean {
        // False means the link is not a Scout add, so the caller may handle it another way.
        if (!ScoutAddRequest.isAddLink(link)) return false
        val request = ScoutAddRequest.of(link)
        // A malformed add link leaves any earlier pending request in place.
        if (request == null) DiagnosticLog.record("scout", "add · turned away") else pending = request
        return true
    }

    /** The library's half: read what arrived, and make room for the next. */
    fun take(): ScoutAddRequest? = pending.also { pending = null }
}
