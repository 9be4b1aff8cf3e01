package com.bradania.desktop.reader

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.abs

@Stable
class FigureSlot {
    var figures: List<SlotFigure> by mutableStateOf(emptyList())
        private set
    var loaded: Boolean by mutableStateOf(false)
        private set
    var pinnedId: String? by mutableStateOf(null)
        private set
    var notice: Notice? by mutableStateOf(null)

    /** A request that arrived before the list did, waiting to be served. */
    var pendingPage: Int? by mutableStateOf(null)
        private set

    val pinned: SlotFigure? get() = pinnedId?.let(::figure)

    fun figure(id: String): SlotFigure? = figures.firstOrNull { it.id == id }

    operator fun contains(id: String): Boolean = figure(id) != null

    val position: Int
        get() {
            val id = pinnedId ?: return -1
            return figures.indexOfFirst { it.id == id }
        }

    val canStepBack: Boolean get() = position > 0
    /**
     * False when nothing is pinned (position -1) or the pin is already the last figure.
     */
    val canStepForward: Boolean get() = position in 0 until figures.lastIndex

    /**
     * Adopt a freshly parsed list and settle anything waiting on it. Returns
     * `true` when a deferred request opened the slot.
     */
    fun adopt(list: List<SlotFigure>): Boolean {
        // Sets loaded, so later openNear calls act at once instead of deferring.
        figures = list
        loaded = true
        // A pin into a document that has since re-parsed must not point at a
        // figure that is no longer there.
        pinnedId?.let { id ->
            if (list.none { it.id == id }) pinnedId = null
        }
        // Only the latest request survives: each deferred openNear overwrites pendingPage.
        val waiting = pendingPage ?: return false
        pendingPage = null
        // A deferred request that finds no figure sets NONE_FOUND and returns false.
        return openNear(waiting) == true
    }

    /**
     * Pin the figure nearest to `pageIndex`, or raise [Notice.NONE_FOUND] when
     * there is none.
     *
     * Returns whether a figure was pinned, or `null` when the request was
     * deferred because the document has not been parsed yet.
     */
    fun openNear(pageIndex: Int): Boolean? {
        if (!loaded) {
            pendingPage = pageIndex
            return null
        }
        val figure = nearest(pageIndex) ?: run {
            notice = Notice.NONE_FOUND
            return false
        }
        return pin(figure.id)
    }

    fun cancelPending() { pendingPage = null }

    fun pin(id: String): Boolean {
        // Ids not in the current list are refused, so the pin never points at a figure that is not
        // there.
        if (id !in this) return false
        pinnedId = id
        notice = null
        return true
    }

    /** Move along the document order. Returns whether the pin moved. */
    fun step(delta: Int): Boolean {
        val current = position
        val next = current + delta
        // Steps past either end are refused instead of clamped.
        if (current < 0 || next !in figures.indices) return false
        pinnedId = figures[next].id
        return true
    }

    fun unpin() { pinnedId = null }

    fun nearest(pageIndex: Int): SlotFigure? =
        figures.minByOrNull { abs(it.pageIndex - pageIndex) }

    enum class Notice { NONE_FOUND, NO_ROOM }
}
