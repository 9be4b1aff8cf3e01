/*
 * Maps pixels of a rendered page bitmap back to page coordinates through an affine frame built
 * from three page-space corners. pagePoint interpolates between those corners, pageRect passes a
 * pixel box's four corners through pagePoint and takes their bounds, and swapped reports a quarter
 * turn.
 */
package com.bradania.zotero.pdf.ocr

import kotlin.math.abs

/**
 * How a rendered page bitmap of [widthPx] × [heightPx] pixels lies on the page: the page
 * coordinates (points) of the bitmap's top-left, top-right and bottom-left corners. The fourth
 * corner follows from these three (TR + BL − TL), so the mapping is affine and also covers a
 * rotated page.
 */
data class DisplayFrame(
    val widthPx: Int,
    val heightPx: Int,
    val topLeftX: Double,
    val topLeftY: Double,
    val topRightX: Double,
    val topRightY: Double,
    val bottomLeftX: Double,
    val bottomLeftY: Double,
) {
    /** True when the bitmap's horizontal runs along the page's vertical (a quarter-turned page). */
    val swapped: Boolean
        get() = abs(topRightY - topLeftY) > abs(topRightX - topLeftX)

    /** The page point under bitmap pixel ([x], [y]). */
    fun pagePoint(x: Double, y: Double): Pair<Double, Double> {
        // u and v are fractions of the bitmap size. With widthPx 200 and x 100, u is 0.5, which
        // lands halfway from the top-left to the top-right corner.
        val u = x / widthPx
        val v = y / heightPx
        return (topLeftX + u * (topRightX - topLeftX) + v * (bottomLeftX - topLeftX)) to
            (topLeftY + u * (topRightY - topLeftY) + v * (bottomLeftY - topLeftY))
    }

    /** The axis-aligned page rectangle around the pixel box [box]. */
    fun pageRect(box: PxRect): OcrRect {
        // All four corners are mapped because, on a rotated page, any of them can give the
        // smallest or largest page coordinate.
        val corners = listOf(
            pagePoint(box.left, box.top),
            pagePoint(box.right, box.top),
            pagePoint(box.left, box.bottom),
            pagePoint(box.right, box.bottom),
        )
        return OcrRect(
            corners.minOf { it.first },
            corners.minOf { it.second },
            corners.maxOf { it.first },
            corners.maxOf { it.second },
        )
    }

    /**
     * For example, 100 snaps to 90, 135 snaps to 180 because 1.5 rounds up, and −90 becomes 270
     * through floorMod.
     */
    companion object {
        /** [degrees] snapped to a quarter turn in 0, 90, 180 or 270. */
        fun normalizedRotation(degrees: Int): Int = Math.floorMod(Math.round(degrees / 90.0).toInt() * 90, 360)
    }
}
