package com.bradania.zotero.reader

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure-math helpers for free-text annotations whose insertion point carries a
 * rotation.
 *
 * PDF user space has y-up; the on-screen (Android View) space has y-down. Both
 * helpers speak the matching convention of the space they are used in.
 */
object FreeTextRotation {
    /**
     * Coordinates are in whichever space the calling helper uses; nothing here converts between
     * PDF and view space.
     */
    data class Point(val x: Double, val y: Double)

    data class Box(val x: Double, val y: Double, val width: Double, val height: Double) {
        /**
         * Width and height may be negative, so the edges are taken with min/max instead of
         * assuming x is the left edge.
         */
        val minX: Double get() = minOf(x, x + width)
        val maxX: Double get() = maxOf(x, x + width)
        val minY: Double get() = minOf(y, y + height)
        val maxY: Double get() = maxOf(y, y + height)
        val midX: Double get() = (minX + maxX) / 2
        val midY: Double get() = (minY + maxY) / 2

        /** Same box with a non-negative width and height. */
        val standardized: Box get() = Box(minX, minY, maxX - minX, maxY - minY)

        /** Shrinks the standardized box by [dx]/[dy] on each side (negative values grow it). */
        fun insetBy(dx: Double, dy: Double): Box = standardized.let {
            Box(it.x + dx, it.y + dy, it.width - 2 * dx, it.height - 2 * dy)
        }

        /** Half-open containment: min edges inclusive, max edges exclusive. */
        fun contains(p: Point): Boolean =
            p.x >= minX && p.x < maxX && p.y >= minY && p.y < maxY
    }

    /** Affine transform in the PDF (row-vector) convention:
     *  x' = a*x + c*y + e, y' = b*x + d*y + f. Identity for upright (0/360) text. */
    data class Matrix(val a: Double, val b: Double, val c: Double, val d: Double, val e: Double, val f: Double)

    private val IDENTITY = Matrix(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)

    /** Quarter-turn rotation steps, in degrees. */
    const val QUARTER_CLOCKWISE = -90.0
    const val QUARTER_COUNTER_CLOCKWISE = 90.0

    fun normalizeDegrees(degrees: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -90 gives -90 here and 270 after the
        // correction below. The result is in [0, 360).
        var d = degrees % 360.0
        if (d < 0) d += 360.0
        return d
    }

    /**
     * Both ends are tested because a tiny negative input such as -1e-20 plus 360 rounds to 360.0.
     */
    private fun isUpright(normalized: Double): Boolean =
        abs(normalized) <= 0.01 || abs(normalized - 360.0) <= 0.01

    /**
     * The translation keeps the centre of the rotated rect's axis-aligned bounds on the rect's own
     * centre. For example, at 90° a point (x, y) maps to (-y, x), so the rect (0, 0, 10, 20) with
     * centre (5, 10) lands centred on (-10, 5), which gives e = 15 and f = 5.
     */
    fun transform(rect: Box, degrees: Double): Matrix {
        val d = normalizeDegrees(degrees)
        if (isUpright(d)) return IDENTITY
        val rad = d * PI / 180.0
        val cos = cos(rad)
        val sin = sin(rad)
        // PDF CTM convention: row-major [a b 0; c d 0; e f 1].
        val linear = Matrix(cos, sin, -sin, cos, 0.0, 0.0)
        // Pivot about the content rect's center.
        val r = rect.standardized
        val bounds = axialAlignedBounds(r, linear)
        return linear.copy(
            e = r.midX - bounds.midX,
            f = r.midY - bounds.midY,
        )
    }

    fun apply(point: Point, m: Matrix): Point = Point(
        x = point.x * m.a + point.y * m.c + m.e,
        y = point.x * m.b + point.y * m.d + m.f,
    )

    /** Inverse of [apply]; returns [point] unchanged for a degenerate transform. */
    fun applyInverse(point: Point, m: Matrix): Point {
        // This is the determinant of the 2x2 linear part. For a pure rotation it is cos² + sin² =
        // 1, so the degenerate branch is reached only by hand-built matrices.
        val det = m.a * m.d - m.b * m.c
        if (abs(det) <= 1e-9) return point
        val x = point.x - m.e
        val y = point.y - m.f
        return Point((x * m.d - y * m.c) / det, (-x * m.b + y * m.a) / det)
    }

    /** Axis-aligned bounds of the annotation container once the content rect has
     *  been rotated. */
    fun axialAlignedBounds(rect: Box, degrees: Double): Box {
        val d = normalizeDegrees(degrees)
        if (isUpright(d)) return rect.standardized
        return axialAlignedBounds(rect.standardized, transform(rect, d))
    }

    private fun axialAlignedBounds(rect: Box, m: Matrix): Box {
        val r = rect.standardized
        // All four corners are needed because after rotation any corner can become the extreme on
        // either axis.
        val corners = listOf(
            apply(Point(r.minX, r.minY), m),
            apply(Point(r.maxX, r.minY), m),
            apply(Point(r.maxX, r.maxY), m),
            apply(Point(r.minX, r.maxY), m),
        )
        val minX = corners.minOf { it.x }
        val minY = corners.minOf { it.y }
        val maxX = corners.maxOf { it.x }
        val maxY = corners.maxOf { it.y }
        return Box(minX, minY, maxX - minX, maxY - minY)
    }

    /** Hit-region for gesture routing: the page point is mapped back into the
     *  content rect's un-rotated frame and tested against the rect inflated by
     *  [padding] points. */
    fun contains(pagePoint: Point, contentRect: Box, degrees: Double, padding: Double = 6.0): Boolean {
        // The rect is padded in the un-rotated frame, so the padding rotates with the content. The
        // test is half-open on the max edges.
        val hit = contentRect.standardized.insetBy(-padding, -padding)
        val local = applyInverse(pagePoint, transform(contentRect, degrees))
        return hit.contains(local)
    }

    /** Hit-region in Android View pixel space (origin top-left, y-down). The touch
     *  is rotated about the center of the given rect before the padded test. */
    fun viewContains(
        x: Float,
        y: Float,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        degrees: Float,
        padding: Float,
    ): Boolean {
        val cx = (left + right) / 2f
        val cy = (top + bottom) / 2f
        // This uses the view's y-down formula directly. Unlike contains(), every edge here is
        // inclusive.
        val rad = normalizeDegrees(degrees.toDouble()) * PI / 180.0
        val dx = x - cx
        val dy = y - cy
        // Rotate the touch back through the content's rotation (x-right, y-down).
        val lx = cx + (dx * cos(rad) - dy * sin(rad)).toFloat()
        val ly = cy + (dx * sin(rad) + dy * cos(rad)).toFloat()
        return lx >= left - padding && lx <= right + padding &&
            ly >= top - padding && ly <= bottom + padding
    }

    /**
     * Clamps the offset (dx, dy) so the axis-aligned bounds of the rotated box
     * stay inside [page]. Returns the possibly adjusted (dx, dy); bounds larger
     * than the page are pinned to its left/top edge.
     */
    fun clampedOffset(
        box: ViewBox,
        dx: Float,
        dy: Float,
        degrees: Float,
        page: ViewBox,
    ): Pair<Float, Float> {
        val rad = normalizeDegrees(degrees.toDouble()) * PI / 180.0
        val c = abs(cos(rad)).toFloat()
        val s = abs(sin(rad)).toFloat()
        // This is the width of the rotated box's bounding box. At 90° the width and height swap,
        // and at 45° a 10x10 box needs about 14.1 on each side.
        val w = box.width * c + box.height * s
        val h = box.width * s + box.height * c
        val cx = box.centerX + dx
        val cy = box.centerY + dy
        val left = cx - w / 2f
        val top = cy - h / 2f
        // The outer min caps the left edge at page.right - w. The inner max pins it to page.left,
        // which also wins when w is wider than the page.
        val clampedLeft = minOf(maxOf(page.left, left), maxOf(page.left, page.right - w))
        val clampedTop = minOf(maxOf(page.top, top), maxOf(page.top, page.bottom - h))
        // The shift applied to the bounds edge is added back onto the caller's offset.
        return (dx + clampedLeft - left) to (dy + clampedTop - top)
    }
}
