package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.mendeley.ink.StoredStroke

/** Holds the stroke being written and the live pointer state for drawing ink. */
class LiveInk {
    class Stroke internal constructor(
        val serial: Long,
        val argb: Int,
        val widthPt: Float,
    ) {
        val points = ArrayList<Offset>()
        val times = ArrayList<Long>()
        // Per-point pressure, parallel to points.
        val pressures = ArrayList<Float>()
    }

    // The stroke currently being written, or null when none is.
    var shown by mutableStateOf<Stroke?>(null)
        private set

    // Bumped per appended point, so readers observe each new sample.
    var samples by mutableIntStateOf(0)
        private set

    // The eraser pointer position, or null when it is not shown.
    var eraser by mutableStateOf<Offset?>(null)

    private var serials = 0L

    // `pageStrokes()` re-parses the doc, so its result is cached against the doc array's identity.
    private var parsedFrom: ByteArray? = null
    private var parsed: List<StoredStroke> = emptyList()

    fun strokesOf(
        state: ReaderState,
        pageIndex: Int,
    ): List<StoredStroke> {
        val doc = state.ink.doc
        // The cache is keyed on array identity alone and ignores pageIndex, so a different page
        // against the same doc returns the earlier page's strokes.
        if (doc !== parsedFrom) {
            parsed = state.ink.pageStrokes(pageIndex)
            parsedFrom = doc
        }
        return parsed
    }

    fun begin(
        ink: InkPen.Ink,
        weight: InkPen.Weight,
    ): Stroke = begin(ink.argb, weight.points)

    /** Starts a stroke in an explicit colour and width. [begin] (a pen tool) delegates here, so the
     *  two build an identical record. */
    fun begin(
        argb: Int,
        widthPt: Float,
    ): Stroke {
        // Serials start at 1 and rise by one per stroke, so each stroke in this instance gets a
        // distinct serial.
        serials += 1
        val s = Stroke(serial = serials, argb = argb, widthPt = widthPt)
        shown = s
        return s
    }

    // Appends one sample at its page point.
    fun add(
        stroke: Stroke,
        page: Offset,
        time: Long,
        pressure: Float,
    ) {
        // The three lists stay parallel: every sample appends exactly one entry to each.
        stroke.points += page
        stroke.times += time
        stroke.pressures += pressure
        // Points are mutated in place without changing shown, so this counter is what signals
        // readers that a sample arrived.
        samples += 1
    }

    fun end(stroke: Stroke) {
        // Only clears when the ended stroke is still the shown one; ending an older stroke after a
        // newer begin leaves the newer one visible.
        if (shown === stroke) shown = null
    }
}
