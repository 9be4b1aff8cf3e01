package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The lead-follow page link of the split view.
 *
 * Moving pages is not copying pages. Each pane keeps its own vertical place;
 * linking aligns them to the same page index of the same file, nothing more.
 *
 * Two kinds of observation flow through [shown], and confusing them produces
 * a feedback loop:
 *  - the user scrolled THIS pane: it leads and its twin follows;
 *  - our own alignment landed: the twin merely reports where it ended up.
 * Every [Move] returned here is therefore remembered as an [asked] placement,
 * and the report it triggers is consumed instead of being taken as a lead.
 */
class TwinPageLink<P : Any>(
    private val other: (P) -> P,
    private val onLinkedChanged: (Boolean) -> Unit = {},
) {
    var linked by mutableStateOf(false)
        private set

    // A null document means the pane shows no file, and alignment then never moves it.
    private data class Place(val document: String?, val page: Int, val pageCount: Int)

    private val places = mutableMapOf<P, Place>()

    /* Pages WE asked the twin to show. Its next reports consume these, in
       order. */
    private val asked = mutableMapOf<P, ArrayDeque<Int>>()

    /* Opening or closing the view means the memory of past places no longer
       describes reality. */
    fun open() {
        reset()
        linked = true
        onLinkedChanged(linked)
    }

    fun close() {
        reset()
        linked = false
        onLinkedChanged(linked)
    }

    private fun reset() {
        places.clear()
        asked.clear()
    }

    /** Flip linking. When switching ON, returns the alignment to apply now. */
    fun toggle(active: P): Move<P>? {
        linked = !linked
        // Pending requests from an earlier linked period must not swallow the next real lead.
        asked.clear()
        onLinkedChanged(linked)
        return if (linked) align(active) else null
    }

    /**
     * Report where [pane] is now and get back where its twin must move, if any.
     */
    fun shown(pane: P, document: String?, page: Int, pageCount: Int): Move<P>? {
        val before = places[pane]
        places[pane] = Place(document, page, pageCount)

        // A report we asked for: our own alignment settling, not the user.
        asked[pane]?.takeIf { it.isNotEmpty() }?.let { requests ->
            val at = requests.lastIndexOf(page)
            // Drops every request up to and including the last match for this page, since reports
            // for earlier hops may never arrive; a page we never asked for clears the queue, but
            // the report is still consumed.
            if (at < 0) requests.clear() else repeat(at + 1) { requests.removeFirst() }
            return null
        }

        if (!linked) return null

        // Alignment is about pages, so a change of document is not a follow.
        if (before == null || document == null || document != before.document) return null
        // A report on the same page, such as a scroll within it, moves nothing.
        return if (page != before.page) align(pane) else null
    }

    private fun align(leader: P): Move<P>? {
        val follower = other(leader)
        val lead = places[leader] ?: return null
        val follow = places[follower] ?: return null
        if (lead.document == null || follow.document == null) return null
        // A follower with no pages has no valid target, and the clamp would get an empty range.
        if (follow.pageCount <= 0) return null
        // Clamps to the follower's range: leading on page 40 against a 12-page follower targets
        // page 11.
        val target = lead.page.coerceIn(0, follow.pageCount - 1)
        if (follow.page == target) return null
        // Records the target before the twin reports, so its settling report compares against the
        // page it was sent to.
        places[follower] = follow.copy(page = target)
        asked.getOrPut(follower) { ArrayDeque() }.addLast(target)
        return Move(follower, target)
    }

    data class Move<P : Any>(val pane: P, val page: Int)
}
