package com.bradania.mendeley.translation

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * How far a translation is allowed to spread — in PDF points, both ways in x.
 *
 * Holds one span per line, keyed by page and the line's rounded rectangle.
 */
class SlideReach(val spans: Map<Key, Pair<Float, Float>> = emptyMap()) {

    /**
     * Coordinates are stored in quarter points so that float noise in the same line's rectangle
     * still yields an equal key.
     */
    data class Key(val page: Int, val x: Int, val y: Int, val w: Int, val h: Int) {
        companion object {
            fun of(page: Int, line: PdfRect) = Key(
                page,
                (line.minX * 4).roundToInt(), (line.minY * 4).roundToInt(),
                (line.width * 4).roundToInt(), (line.height * 4).roundToInt(),
            )
        }
    }

    fun span(page: Int, line: PdfRect): Pair<Float, Float>? = spans[Key.of(page, line)]

    val isEmpty get() = spans.isEmpty()

    companion object {
        val NONE = SlideReach()

        const val LEAVE_SHARE = 0.5

        const val STOP_RUN = 8f

        /**
         * Widens [ownLeft]..[ownRight] over columns of [pixels] that mostly show the [ground]
         * colour, stopping once [stopColumns] columns in a row do not.
         */
        fun extent(
            pixels: IntArray, width: Int, height: Int,
            ownLeft: Int, ownRight: Int, ground: Int, stopColumns: Int,
        ): Pair<Int, Int> {
            // A buffer too small for the stated size leaves the own range unwidened instead of
            // reading out of bounds.
            if (width <= 0 || height <= 0 || pixels.size < width * height) return ownLeft to ownRight
            val bgR = (ground shr 16) and 0xff
            val bgG = (ground shr 8) and 0xff
            val bgB = ground and 0xff
            // A stop count below one still needs one failing column to end a scan.
            val run = max(1, stopColumns)

            // A column holds when at least half its pixels are close to the ground colour.
            fun holds(column: Int): Boolean {
                var near = 0
                for (row in 0 until height) {
                    val pixel = pixels[row * width + column]
                    val distance = max(
                        abs(((pixel shr 16) and 0xff) - bgR),
                        max(abs(((pixel shr 8) and 0xff) - bgG), abs((pixel and 0xff) - bgB)),
                    )
                    if (distance <= 32) near++
                }
                // With height 3, two near pixels are needed, since 1 is below 1.5.
                return near >= height * 0.5
            }

            var right = width
            var barren = 0
            for (column in max(0, ownRight) until width) {
                barren = if (holds(column)) 0 else barren + 1
                if (barren >= run) {
                    // The edge is set at the first failing column of the run, so with run 8 and
                    // column 20 it lands at 13.
                    right = column - run + 1
                    break
                }
            }
            var left = 0
            barren = 0
            // Scans leftward from just inside the own left edge, so the own range is never tested.
            for (column in min(width, ownLeft) - 1 downTo 0) {
                barren = if (holds(column)) 0 else barren + 1
                if (barren >= run) {
                    left = column + run
                    break
                }
            }
            // The own range is always kept, even when the scan stops inside it.
            return min(left, ownLeft) to max(right, ownRight)
        }

        /**
         * [widened] limited in x to [span]. [own] is always kept, whatever the span says.
         */
        fun clamp(
            widened: PdfRect, own: PdfRect, span: Pair<Float, Float>?,
        ): PdfRect {
            if (span == null) return widened
            // Each side is clipped to the span but never moves inside the own edge; with own
            // 10..50, widened 0..90 and span 5..40 the result is 5..50.
            return PdfRect(min(own.minX, max(widened.minX, span.first)), widened.minY,
                max(own.maxX, min(widened.maxX, span.second)), widened.maxY)
        }
    }
}
