package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.ink.StoredStroke
import kotlin.math.abs

/**
 * Re-expresses a stroke drawn against an OLD box as the offsets that re-render it
 * inside a NEW (different origin/size) box. PURE (no Compose state, no I/O).
 * Returns null when nothing should move: malformed boxes, or a box unchanged
 * within [TOLERANCE].
 *
 * Drawn offsets are relative to the box origin on a 1000-unit card. For an `eq`
 * card the body is drawn at [EQUATION_PICTURE_WIDTH] of the card width, centred,
 * so the mapping is anisotropic.
 */
object ReadingCardMap {

    /**
     * Fraction of the card width the equation body occupies; with 0.8 each side keeps a 0.1 inset,
     * so drawn x 100..900 spans the body.
     */
    const val EQUATION_PICTURE_WIDTH = 0.8f

    /** Per-coordinate difference below which two boxes count as the same. */
    const val TOLERANCE = 0.5

    /**
     * @param stroke the member stroke drawn against the OLD box.
     * @param kind   "eq" (narrowed picture width) or any other kind (full width).
     * @param old    [x,y,w,h] of the box the stroke was drawn against.
     * @param new    [x,y,w,h] of the current box.
     * @return the NEW-box stroke (only its points change), or null to do nothing.
     */
    fun mapped(
        stroke: StoredStroke,
        kind: String,
        old: List<Double>,
        new: List<Double>,
    ): StoredStroke? {
        // Boxes must be exactly [x,y,w,h]; any other length means nothing is moved.
        if (old.size != 4 || new.size != 4) return null
        // Non-positive width or height would divide by zero or flip the mapping in point, so such
        // boxes are left alone.
        if (old[2] <= 0 || old[3] <= 0 || new[2] <= 0 || new[3] <= 0) return null
        // Box unchanged within tolerance: nothing to move.
        if (old.zip(new).all { (a, b) -> abs(a - b) <= TOLERANCE }) return null

        // Every point is remapped independently; an empty stroke yields an empty point list.
        val points = stroke.points.map { p -> point(p, kind, old, new) }
        return stroke.copy(points = points)
    }

    /** old box-local → page space → new box-local for one point. */
    fun point(stored: Offset, kind: String, old: List<Double>, new: List<Double>): Offset {
        // Drawn coordinates live on a 1000-unit card, so 500 is the box centre on either axis.
        val scale = 1000f
        val inset = if (kind == "eq") (1f - EQUATION_PICTURE_WIDTH) / 2f else 0f
        val width = 1f - 2 * inset
        val u = (stored.x / scale - inset) / width
        val v = stored.y / scale
        val pageX = old[0] + u * old[2]
        // Page y grows upward while drawn y grows downward, so v is measured from the box top (y +
        // h).
        val pageY = old[1] + old[3] - v * old[3]
        val u2 = ((pageX - new[0]) / new[2]).toFloat()
        val v2 = ((new[1] + new[3] - pageY) / new[3]).toFloat()
        // Example for eq: old [0,0,100,100], new [0,0,200,100], stored x 900 gives u 1, page x
        // 100, u2 0.5, result x 500.
        return Offset((inset + u2 * width) * scale, v2 * scale)
    }
}
