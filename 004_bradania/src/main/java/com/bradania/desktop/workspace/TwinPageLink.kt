package com.bradania.desktop.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Keeps the two panes of the workspace on the same page while they are linked. It only reads
 * the positions the panes report and tells the trailing pane where to jump; it never opens a
 * document and never scrolls by itself.
 *
 * Alignment is page-for-page: the trailing pane goes to the leader's page index, clamped to
 * its own page range.
 */
class TwinPageLink {
    /** Both panes scroll as one. */
    var linked by mutableStateOf(false)
        private set

    /**
     * Last reported position per side; absent until that side reports.
     */
    private val places = mutableMapOf<Workspace.Side, Place>()

    /** Sides we have just told to jump. Their next report is our own jump echoed back and must
     * not be answered, or the two panes chase one another forever. */
    private val sent = mutableSetOf<Workspace.Side>()

    /**
     * Starts linked, forgetting every known position and pending echo: a pane reloads at a page
     * of its own, and `shown` has to learn where it is before a jump means anything.
     */
    fun open() {
        reset()
        linked = true
    }

    /** Stops linking and forgets every known position and pending echo. */
    fun close() {
        reset()
        linked = false
    }

    private fun reset() {
        places.clear()
        sent.clear()
    }

    /**
     * Toggle following. Returns the initial alignment to impose — the trailing pane jumping to
     * line up with wherever the leader already is — or null if there is nothing to align to yet.
     */
    fun toggle(active: Workspace.Side): Move? {
        linked = !linked
        // Pending echoes from before the toggle are dropped, so a late report is judged on its
        // own.
        sent.clear()
        return if (linked) align(active) else null
    }

    /**
     * Called when a pane's document has been displayed and its new page reported. Returns a
     * [Move] for the other pane when this pane's page changed while linked, or null when
     * nothing needs doing.
     */
    fun shown(side: Workspace.Side, document: String?, page: Int, pageCount: Int): Move? {
        val before = places[side]
        places[side] = Place(document, page, pageCount)

        // The echo is consumed before the linked check, so one jump suppresses exactly one report
        // even if linking was switched off meanwhile.
        if (sent.remove(side)) return null // our own jump, echoed back: swallow it
        if (!linked || before == null) return null // first sighting: nothing to derive from

        // Only a page change within the same document is a scroll the other pane should follow.
        if (document == null || document != before.document || page == before.page) return null
        return align(side)
    }

    /** Bring the other pane into line with `leader`. */
    private fun align(leader: Workspace.Side): Move? {
        val trailing = if (leader == Workspace.Side.LEFT) Workspace.Side.RIGHT else Workspace.Side.LEFT
        val from = places[leader] ?: return null
        val to = places[trailing] ?: return null
        if (from.document == null || to.document == null || to.pageCount <= 0) return null

        // Clamped into the trailing pane's range: leader on page 12 with a 5-page trailer gives 4.
        // pageCount must be positive, checked above, or the range would be empty.
        val target = from.page.coerceIn(0, to.pageCount - 1)
        // Already aligned: no move, and no echo is registered, since none will come.
        if (to.page == target) return null

        // Record the target now, so the trailing pane's echoed report compares equal and no move
        // bounces back to the leader.
        places[trailing] = to.copy(page = target)
        sent.add(trailing)
        return Move(trailing, target)
    }

    data class Move(val side: Workspace.Side, val page: Int)

    private data class Place(val document: String?, val page: Int, val pageCount: Int)
}
