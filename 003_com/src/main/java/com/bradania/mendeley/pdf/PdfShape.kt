/*
 * Represents a vector path as an ordered list of move, line, cubic and close operations, with
 * optional fill and stroke colours and drawing flags. The companion factories build rectangle,
 * rounded-rectangle and polyline paths, first sorting corner coordinates so the caller may pass
 * either corner first. points() flattens every coordinate the operations carry.
 */
package com.bradania.mendeley.pdf

import kotlin.math.max
import kotlin.math.min
import kotlin.sequences.Sequence

/**
 * A filled / stroked path expressed as one subpath.
 */
data class PdfShape(
    val ops: List<Op>,
    val fill: Int? = null,
    val stroke: Int? = null,
    val strokeWidth: Float = 1f,
    val roundJoins: Boolean = false,
    val multiply: Boolean = false,
) {
    /**
     * Op is sealed, so the when in points() needs no else branch, and a new subclass must be
     * handled there before it compiles.
     */
    sealed class Op {
        data class MoveTo(val x: Float, val y: Float) : Op()
        data class LineTo(val x: Float, val y: Float) : Op()
        data class CubicTo(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val x3: Float, val y3: Float) : Op()
        object Close : Op()
    }

    /** All point coordinates of the path. */
    internal fun points(): Sequence<Pair<Float, Float>> = ops.asSequence().flatMap {
        // CubicTo yields both control points as well as its end point, so returned points can lie
        // outside the drawn curve.
        when (it) {
            is Op.MoveTo -> sequenceOf(it.x to it.y)
            is Op.LineTo -> sequenceOf(it.x to it.y)
            is Op.CubicTo -> sequenceOf(it.x1 to it.y1, it.x2 to it.y2, it.x3 to it.y3)
            Op.Close -> emptySequence()
        }
    }

    companion object {
        /** Rectangle: closed loop of the normalized rect corners. */
        fun rect(x0: Float, y0: Float, x1: Float, y1: Float, fill: Int, multiply: Boolean = false): PdfShape {
            // min and max normalise the corners, so (10,5,0,0) and (0,0,10,5) produce the same
            // counterclockwise loop from the bottom-left corner.
            val lx = min(x0, x1); val rx = max(x0, x1); val by = min(y0, y1); val ty = max(y0, y1)
            return PdfShape(
                listOf(
                    Op.MoveTo(lx, by), Op.LineTo(rx, by), Op.LineTo(rx, ty), Op.LineTo(lx, ty), Op.Close,
                ),
                fill = fill, multiply = multiply,
            )
        }

        /**
         * Rounded rectangle path in PDF origin-bottom coordinates. [radius] is clamped to half the
         * shorter side.
         */
        fun roundedRect(x0: Float, y0: Float, x1: Float, y1: Float, radius: Float, fill: Int): PdfShape {
            val lx = min(x0, x1); val rx = max(x0, x1); val by = min(y0, y1); val ty = max(y0, y1)
            // On a 20 by 8 rectangle, a radius of 6 is clamped to 4, which leaves the short sides
            // with zero-length straight segments. A negative radius becomes 0.
            val r = radius.coerceIn(0f, min(rx - lx, ty - by) / 2f)
            // With r = 4, k ≈ 2.209 is the handle length along each corner's tangent.
            val k = 0.5523f * r // cubic-bezier quarter-circle approximation
            // The path starts just past the bottom-left corner, runs counterclockwise and ends
            // back at its start point.
            return PdfShape(
                listOf(
                    Op.MoveTo(lx + r, by),
                    Op.LineTo(rx - r, by),
                    Op.CubicTo(rx - r + k, by, rx, by + r - k, rx, by + r),
                    Op.LineTo(rx, ty - r),
                    Op.CubicTo(rx, ty - r + k, rx - r + k, ty, rx - r, ty),
                    Op.LineTo(lx + r, ty),
                    Op.CubicTo(lx + r - k, ty, lx, ty - r + k, lx, ty - r),
                    Op.LineTo(lx, by + r),
                    Op.CubicTo(lx, by + r - k, lx + r - k, by, lx + r, by),
                    Op.Close,
                ),
                fill = fill, multiply = false,
            )
        }

        /**
         * Stroked open polyline with round joins; null for fewer than two points.
         */
        fun polyline(points: List<Pair<Float, Float>>, stroke: Int, width: Float): PdfShape? {
            if (points.size < 2) return null
            val ops = ArrayList<Op>(points.size)
            ops += Op.MoveTo(points[0].first, points[0].second)
            for (i in 1 until points.size) ops += Op.LineTo(points[i].first, points[i].second)
            // No fill is given, so the shape is stroke-only.
            return PdfShape(ops, stroke = stroke, strokeWidth = width, roundJoins = true, multiply = false)
        }
    }
}
