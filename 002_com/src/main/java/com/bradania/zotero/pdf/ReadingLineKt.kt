@file:JvmName("ReadingLineKt")

package com.bradania.zotero.pdf

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Stays distinct from ROTATED_LINE_MIN_CHARACTERS, which isRotated uses as its lower bound.
 */
const val SIDEWAYS_MIN_CHARACTERS = 3

/** Minimum number of character centres for a rotated line. */
const val ROTATED_LINE_MIN_CHARACTERS = 4

/** How far a character centre may stray from the line, as a share of its length. */
const val ROTATED_LINE_SLOPE_TOLERANCE = 0.10f

/** Share of the page height both sides of the box must exceed. */
const val ROTATED_LINE_BOX_SHARE = 0.4f

/** Whether the line's box spans a large part of the page in both directions
 * and is not much wider than tall. */
fun ReadingLine.fillsThePage(pageHeight: Float): Boolean {
    if (pageHeight <= 0f) return false
    // Matches ROTATED_LINE_BOX_SHARE; a 800-high page needs both sides above 320.
    val need = pageHeight * ROTATED_LINE_BOX_SHARE
    val w = abs(rect.right - rect.left)
    val h = abs(rect.top - rect.bottom)
    // Height must exceed half the width, so a 400 by 300 box passes but 700 by 340 does not.
    return w > need && h > need && h > w * 0.5f
}

/** Whether the line's character centres lie along one straight line without
 * large gaps, for a line whose box fills the page. */
fun ReadingLine.isRotated(pageHeight: Float, charBoxes: FloatArray?): Boolean {
    // Without a known start index the line's character boxes cannot be located.
    if (!fillsThePage(pageHeight) || charBoxes == null || startCharIndex < 0) return false
    val centers = ArrayList<FloatArray>()
    // Clamps to the boxes present, four floats per character, so a short array ends the scan
    // early.
    val end = minOf(startCharIndex + text.length, charBoxes.size / 4)
    for (k in startCharIndex until end) {
        val l = charBoxes[4 * k]
        val b = charBoxes[4 * k + 1]
        val r = charBoxes[4 * k + 2]
        val t = charBoxes[4 * k + 3]
        // Boxes with no width and no height have no usable centre.
        if (r <= l && t <= b) continue// empty box
        centers.add(floatArrayOf((l + r) / 2f, (b + t) / 2f))
    }
    if (centers.size < ROTATED_LINE_MIN_CHARACTERS) return false
    // Sorting by x then y makes first and last the extreme centres that define the reference line.
    centers.sortWith(compareBy<FloatArray> { it[0] }.thenBy { it[1] })
    val first = centers.first()
    val last = centers.last()
    val dx = last[0] - first[0]
    val dy = last[1] - first[1]
    val length = hypot(dx, dy)
    if (length <= 0f) return false

    // At least one font size wide, so short lines are not rejected for ordinary jitter.
    val band = maxOf(fontSize.toFloat(), length * ROTATED_LINE_SLOPE_TOLERANCE)
    val along = FloatArray(centers.size)
    for ((k, c) in centers.withIndex()) {
        val px = c[0] - first[0]
        val py = c[1] - first[1]
        // distance from the line through the first and last centre
        if (abs(px * dy - py * dx) / length > band) return false
        along[k] = (px * dx + py * dy) / length
    }
    // no large gap between neighbouring centres along the line
    along.sort()
    for (k in 1 until along.size) {
        // A gap over half the span means the centres are two clusters rather than one run.
        if (along[k] - along[k - 1] > length * 0.5f) return false
    }
    return true
}
