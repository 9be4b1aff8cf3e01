/*
 * Prepares one recognized line's strokes for the Windows Ink engines: normalized shifts them to
 * the origin, then packets converts each stroke's points from PDF points to rounded HIMETRIC
 * integers.
 */
package com.bradania.desktop.handwriting

import com.bradania.mendeley.handwriting.InkBox
import com.bradania.mendeley.handwriting.InkSample
import com.bradania.mendeley.handwriting.InkStroke
import kotlin.math.roundToInt

/**
 * Turns page ink into the packet data the Windows Ink recognizers take: X/Y pairs in ink space
 * (HIMETRIC, 0.01 mm).
 */
object InkPackets {

    /** HIMETRIC units per PDF point (1/72 inch). */
    private const val HIMETRIC_PER_POINT = 2540f / 72f

    /** Moves a line's strokes so their shared bounds start at the origin; shapes and order are kept. */
    fun normalized(strokes: List<InkStroke>): List<InkStroke> {
        // Strokes with no samples are left out of the bounds; if none remain, the list comes back
        // unchanged.
        val box = InkBox.unionOf(strokes.filter { it.samples.isNotEmpty() }.map { InkBox.of(it.samples) })
            ?: return strokes
        return strokes.map { it.translated(-box.minX, -box.minY) }
    }

    /** The stroke's samples as interleaved X, Y packet values in HIMETRIC. */
    fun packets(stroke: InkStroke): IntArray {
        // Two slots per sample, so three samples give [x0, y0, x1, y1, x2, y2] and an empty stroke
        // gives an empty array.
        val out = IntArray(stroke.samples.size * 2)
        stroke.samples.forEachIndexed { i, s: InkSample ->
            out[2 * i] = (s.x * HIMETRIC_PER_POINT).roundToInt()
            out[2 * i + 1] = (s.y * HIMETRIC_PER_POINT).roundToInt()
        }
        return out
    }
}
