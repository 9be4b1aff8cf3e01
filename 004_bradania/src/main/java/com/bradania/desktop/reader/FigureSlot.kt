package com.bradania.desktop.reader

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

/**
 * Holds what the figure slot shows — which figure, or that a turn found none.
 *
 * The figure changes only when an action asks for another: `openNear` on a turn,
 * `pin` for a named figure, or `step`/`unpin` on the slot's own controls.
 */
@Stable
class FigureSlot(
    /**
     * Whether recognition is still running. Consulted only on a turn that found
     * nothing, to choose between [Notice.RECOGNIZING] and [Notice.NONE_FOUND].
     */
    private val recognizing: () -> Boolean = { false },
) {
    /** Every figure of the current reading. Empty until the first adoption. */
    var figures by mutableStateOf<List<SlotFigure>>(emptyList())
        private set

    /**
     * Whether a reading has been adopted. A reading that found nothing leaves
     * [figures] empty, so the list alone can't tell it from "still reading".
     */
    var loaded by mutableStateOf(false)
        private set

    /** The figure the slot shows, named by identity, or null. */
    var pinnedId by mutableStateOf<String?>(null)
        private set

    /**
     * What the slot should say when it has no figure to show, or null for nothing.
     */
    var notice by mutableStateOf<Notice?>(null)

    /**
     * A page turned to before any reading was adopted; [adopt] completes the turn
     * once there is something to look for.
     */
    var pendingPage by mutableStateOf<Int?>(null)
        private set

    /** The figure the slot is holding right now, or null. */
    val pinned: SlotFigure? get() = pinnedId?.let { figure(it) }

    /** The figure with this identity, or null. */
    fun figure(id: String): SlotFigure? = figures.firstOrNull { it.id == id }

    fun contains(id: String): Boolean = figure(id) != null

    /** Where the figure the slot is showing sits in [figures], or -1. */
    val position: Int get() = pinnedId?.let { id -> figures.indexOfFirst { it.id == id } } ?: -1

    /** Whether stepping to the earlier figure is possible. */
    val canStepBack: Boolean get() = position > 0

    /** Whether stepping to the later figure is possible. */
    val canStepForward: Boolean get() = position in 0 until figures.lastIndex

    /**
     * Hand over a finished reading. The pin is kept unless the new list no longer
     * holds that figure.
     *
     * @return whether this reading completed a waiting turn by showing a figure.
     */
    fun adopt(list: List<SlotFigure>): Boolean {
        figures = list
        loaded = true
        // The pin survives a new list as long as some figure keeps its id, even if its position
        // changes.
        pinnedId?.let { id -> if (list.none { it.id == id }) pinnedId = null }

        val pending = pendingPage
        if (pending != null) {
            // The pending turn is consumed before it is replayed, so it is used up whether or not
            // a figure is found.
            pendingPage = null
            // Because loaded is already true, openNear never returns null here; a false result
            // means notice was set instead.
            return openNear(pending) == true
        }
        return false
    }

    /**
     * A page has been turned to. Holds the figure nearest that page.
     *
     * - true:  a figure was shown;
     * - false: there is no figure, and [notice] now says what the slot shows;
     * - null:  no reading has been adopted yet, so the turn is held until [adopt].
     */
    fun openNear(pageIndex: Int): Boolean? {
        // Only the latest turn before adoption is kept; each call overwrites the previous
        // pendingPage.
        if (!loaded) {
            pendingPage = pageIndex
            return null
        }
        val figure = nearest(pageIndex)
        if (figure == null) {
            // This is the only place the recognizing callback is asked.
            notice = if (recognizing()) Notice.RECOGNIZING else Notice.NONE_FOUND
            return false
        }
        // nearest returned a figure from figures, so this pin always succeeds.
        return pin(figure.id)
    }

    /** Withdraw a turn [adopt] has not yet satisfied. */
    fun cancelPending() {
        pendingPage = null
    }

    /**
     * Show the figure with this identity and clear any notice. Returns false if
     * there is no such figure.
     */
    fun pin(id: String): Boolean {
        if (!contains(id)) return false
        pinnedId = id
        notice = null
        return true
    }

    /**
     * Move the pin by [delta] within [figures]. A no-op past the ends or when
     * nothing is pinned. Returns whether the pin moved.
     */
    fun step(delta: Int): Boolean {
        val from = position
        val to = from + delta
        // A delta of 0 on a pinned figure passes this check and reports a move, though the pin
        // stays the same.
        if (from < 0 || to !in figures.indices) return false
        // Unlike pin, stepping leaves notice as it is.
        pinnedId = figures[to].id
        return true
    }

    /** The slot stops showing a figure. */
    fun unpin() {
        pinnedId = null
    }

    /** The figure whose page is closest to [pageIndex]. Ties resolve to the earlier. */
    fun nearest(pageIndex: Int): SlotFigure? {
        // minByOrNull keeps the first minimum in list order: with figures on pages 2 and 6, a turn
        // to page 4 picks the page-2 figure if it comes first.
        return figures.minByOrNull { abs(it.pageIndex - pageIndex) }
    }

    /** What the slot says when it shows no figure. */
    enum class Notice {
        /** No figure was found and recognition is not running. */
        NONE_FOUND,

        /** There is no room to show the figure. */
        NO_ROOM,

        /** No figure was found while recognition is still running. */
        RECOGNIZING,
    }
}
