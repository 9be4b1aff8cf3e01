package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.bradania.zotero.ink.StoredStroke

/**
 * The pen stroke being drawn, kept apart from the saved ink.
 */
class LiveInk {

    /**
     * Set by begin and cleared by end; read-only from outside.
     */
    var shown: Stroke? by mutableStateOf(null)
        private set

    /**
     * Counts the samples added to any stroke.
     */
    var samples: Int by mutableIntStateOf(0)
        private set

    var eraser: Offset? by mutableStateOf(null)

    private var serials = 0L
    private var parsedFrom: ByteArray? = null
    private var parsed: List<StoredStroke> = emptyList()

    /** [pageIndex]'s saved ink, decoded again only when the ink document changes. */
    internal fun strokesOf(state: ReaderState, pageIndex: Int): List<StoredStroke> {
        val doc = state.ink.doc
        // Compared by identity, so a new document instance triggers a fresh decode even if its
        // bytes are equal; the cache also ignores pageIndex, so asking for another page with the
        // same document returns the first page's strokes.
        if (doc !== parsedFrom) {
            parsed = state.ink.pageStrokes(pageIndex)
            parsedFrom = doc
        }
        return parsed
    }

    internal fun begin(ink: InkPen.Ink, weight: InkPen.Weight): Stroke =
        begin(ink.argb, weight.points)

    fun begin(argb: Int, widthPt: Float): Stroke {
        // Serials start at 1 and only grow, so each stroke of this instance gets a distinct
        // serial.
        serials += 1
        return Stroke(serials, argb, widthPt).also { shown = it }
    }

    fun add(stroke: Stroke, page: Offset, time: Long, pressure: Float) {
        stroke.points.add(page)
        stroke.times.add(time)
        stroke.pressures.add(pressure)
        // Bumped on every sample so observers of this state recompose even though the point lists
        // themselves are not observable.
        samples += 1
    }

    fun end(stroke: Stroke) {
        // Only clears the display when the ending stroke is still the one shown; ending an older
        // stroke after a newer begin leaves the newer one visible.
        if (shown === stroke) shown = null
    }

    /** A pen trace in progress. */
    class Stroke(val serial: Long, val argb: Int, val widthPt: Float) {
        /** Page-space points, one per sample. */
        val points = ArrayList<Offset>()
        /**
         * Sample times, kept index-aligned with points and pressures by add.
         */
        val times = ArrayList<Long>()

        /**
         * The pen pressure at each sample.
         */
        val pressures = ArrayList<Float>()
    }
}
