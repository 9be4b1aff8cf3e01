package com.bradania.mendeley.translation

import com.bradania.zotero.ui.PageColor
import kotlin.math.abs

/**
 * The colours a slide is painted in, measured from the slide itself.
 *
 * The most common colour on the slide is its ground ([paper]), and the ink is the most common
 * colour that stands well apart from that ground.
 */
data class SlidePaintGround(
    val paper: Int,
    val ink: Int,
    val keepsColors: Boolean = false,
) {
    /** What the scan found. */
    sealed interface Reading {
        /** An even, non-white ground and an ink readable on it. */
        data class Ground(override val ground: SlidePaintGround) : Reading

        /** A white slide whose ink carries a colour that stays readable against white. */
        data class ColouredInk(override val ground: SlidePaintGround) : Reading

        /**
         * Less than [EVEN_SHARE] of the slide lies near its most common colour, [dominant];
         * [share] is the fraction that does.
         */
        data class Uneven(val dominant: Int, val share: Double) : Reading {
            override val ground: SlidePaintGround
                get() = SlidePaintGround(dominant, readableInk(null, dominant))
        }

        /** The ground is white, and its ink carries no usable colour. */
        data object White : Reading {
            override val ground: SlidePaintGround?
                get() = null
        }

        /** The ground to paint, or null for a white slide. */
        val ground: SlidePaintGround?
    }

    companion object {
        private const val BLACK = 0x000000

        private const val WHITE = 0xFFFFFF

        /** A pixel within this worst-channel distance of the ground counts as lying on it. */
        const val NEAR_DISTANCE = 32

        /**
         * The share of a slide that has to lie near its ground for the ground to be even;
         * below it the slide reads as [Reading.Uneven].
         */
        const val EVEN_SHARE = 0.60

        /** A ground whose every channel reaches this reads as white. */
        const val WHITE_FLOOR = 245

        /** The least channel spread for ink on a white slide to count as coloured. */
        const val CHROMA_FLOOR = 64

        /** A pixel at least this worst-channel distance from the ground counts as ink. */
        const val INK_DISTANCE = 96

        /** A share of the slide that the ink has to amount to. */
        const val MINIMUM_INK_SHARE = 0.002

        /** A floor under [MINIMUM_INK_SHARE]. */
        const val MINIMUM_INK_PIXELS = 8

        /** WCAG AA contrast for normal text. Less readable ink is replaced by black or white. */
        const val MINIMUM_CONTRAST = 4.5

        /** Scan [pixels] and read what colours the slide paints in, or say why there are none. */
        fun read(pixels: IntArray): Reading {
            if (pixels.isEmpty()) return Reading.White
            // The ground is the mean colour of the most populous 4-bit-per-channel bin.
            val counts = IntArray(4096)
            val sums = LongArray(12288)
            for (pixel in pixels) {
                val r = pixel shr 16 and 0xFF
                val g = pixel shr 8 and 0xFF
                val b = pixel and 0xFF
                // 4 bits per channel gives 16×16×16 = 4096 bins; sums hold r, g, b per bin, hence
                // 3 × 4096 = 12288 longs. Example: 0xFF8040 lands in bin (15 shl 8) or (8 shl 4)
                // or 4 = 3972.
                val bin = (r shr 4 shl 8) or (g shr 4 shl 4) or (b shr 4)
                counts[bin]++
                sums[bin * 3] += r.toLong()
                sums[bin * 3 + 1] += g.toLong()
                sums[bin * 3 + 2] += b.toLong()
            }
            // An all-zero mostCommon bin still wins at index 0, so mean guards n with 1; with a
            // non-empty array the winning bin always has members.
            val ground = mean(mostCommon(counts), counts, sums)
            val gr = ground shr 16 and 0xFF
            val gg = ground shr 8 and 0xFF
            val gb = ground and 0xFF
            // A ground of (246, 250, 248) is white; (244, 255, 255) is not, since the darkest
            // channel decides.
            val white = minOf(gr, minOf(gg, gb)) >= WHITE_FLOOR

            // Count the pixels near the ground, and bin those far from it as ink.
            var near = 0
            val inkCounts = IntArray(4096)
            val inkSums = LongArray(12288)
            var inkPixels = 0
            for (pixel in pixels) {
                val r = pixel shr 16 and 0xFF
                val g = pixel shr 8 and 0xFF
                val b = pixel and 0xFF
                // Distance is the largest single-channel gap (Chebyshev), so one strongly
                // different channel is enough to leave the ground.
                val distance = maxOf(abs(r - gr), maxOf(abs(g - gg), abs(b - gb)))
                if (distance <= NEAR_DISTANCE) {
                    near++
                }
                // Pixels between NEAR_DISTANCE and INK_DISTANCE are neither ground nor ink, so
                // antialiased edges do not pull the ink colour toward the ground.
                if (distance >= INK_DISTANCE) {
                    val bin = (r shr 4 shl 8) or (g shr 4 shl 4) or (b shr 4)
                    inkCounts[bin]++
                    inkSums[bin * 3] += r.toLong()
                    inkSums[bin * 3 + 1] += g.toLong()
                    inkSums[bin * 3 + 2] += b.toLong()
                    inkPixels++
                }
            }
            val share = near.toDouble() / pixels.size
            // For 1,000,000 pixels the ink must reach 2,000 pixels; for 1,000 pixels 0.002 gives
            // 2, so the floor of 8 applies.
            val enoughInk = inkPixels >= maxOf(MINIMUM_INK_PIXELS, (pixels.size * MINIMUM_INK_SHARE).toInt())
            val measured = if (enoughInk) mean(mostCommon(inkCounts), inkCounts, inkSums) else null
            // White is tested before evenness, so a white slide never reads as Uneven whatever its
            // share.
            if (white) {
                if (measured == null) {
                    return Reading.White
                }
                // On white, only ink with real chroma and enough contrast is worth keeping.
                val r = measured shr 16 and 0xFF
                val g = measured shr 8 and 0xFF
                val b = measured and 0xFF
                // Chroma is the spread between the brightest and darkest channel: (200, 40, 40)
                // spreads 160 and counts as coloured; (90, 90, 100) spreads 10 and does not.
                if (maxOf(r, maxOf(g, b)) - minOf(r, minOf(g, b)) >= CHROMA_FLOOR &&
                    contrast(measured, WHITE) >= MINIMUM_CONTRAST
                ) {
                    return Reading.ColouredInk(SlidePaintGround(WHITE, measured))
                }
                return Reading.White
            }
            // Share is judged against the ground bin's mean, so a ground split across two
            // neighbouring bins can still fall below EVEN_SHARE.
            if (share < EVEN_SHARE) {
                return Reading.Uneven(ground, share)
            }
            // Ink too faint or too scarce is replaced by black or white, so a Ground reading
            // always has ink meeting MINIMUM_CONTRAST or the better of the two extremes.
            return Reading.Ground(SlidePaintGround(ground, readableInk(measured, ground)))
        }

        /**
         * The mean colour of the most populous 4-bit-per-channel bin of [pixels], or white when
         * there are none.
         */
        fun mostCommonColor(pixels: IntArray): Int {
            if (pixels.isEmpty()) return WHITE
            // Each bin averages the pixels that share it; the colour returned is the colour
            // that is there, not the centre of the bin it shares.
            val packed = pixels
            val histogram = IntArray(4096)
            val sums = LongArray(12288)
            for (p in packed) {
                val r = p shr 16 and 0xFF
                val g = p shr 8 and 0xFF
                val b = p and 0xFF
                val index = (r shr 4 shl 8) or (g shr 4 shl 4) or (b shr 4)
                histogram[index]++
                val o = index * 3
                sums[o] += r.toLong()
                sums[o + 1] += g.toLong()
                sums[o + 2] += b.toLong()
            }
            return mean(mostCommon(histogram), histogram, sums)
        }

        /**
         * [measured] when it reaches [MINIMUM_CONTRAST] against [ground], otherwise whichever
         * of black or white contrasts more with it.
         */
        fun readableInk(measured: Int?, ground: Int): Int {
            if (measured != null && contrast(measured, ground) >= MINIMUM_CONTRAST) {
                return measured
            }
            // On a tie black wins; contrast with black rises with the ground's luminance, so light
            // grounds get black ink.
            return if (contrast(BLACK, ground) >= contrast(WHITE, ground)) BLACK else WHITE
        }

        /** The WCAG contrast ratio between two colours, ignoring alpha. */
        fun contrast(a: Int, b: Int): Double {
            val la = PageColor.relativeLuminance(a and 0xFFFFFF)
            val lb = PageColor.relativeLuminance(b and 0xFFFFFF)
            // The 0.05 offsets keep the ratio finite on black; black against white gives 1.05 /
            // 0.05 = 21.
            return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
        }

        /**
         * The opaque colour [rgb] is drawn in: scaled by [keptBrightness] when darkened with
         * its colours kept, re-toned by [darkTone] when darkened otherwise, multiplied by
         * [pageTint] when there is one, and unchanged otherwise.
         */
        fun shown(
            rgb: Int,
            darkened: Boolean,
            pageTint: Int?,
            keepsColors: Boolean,
            darkTone: (Int) -> Int,
            keptBrightness: Float,
        ): Int {
            val channels = intArrayOf(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
            val mapped = when {
                // Adding 0.5 before truncating rounds to nearest; coerceIn keeps a keptBrightness
                // above 1 from overflowing into the next channel.
                darkened && keepsColors -> channels.map { (it * keptBrightness + 0.5f).toInt().coerceIn(0, 255) }
                // darkTone replaces the whole colour, so its own alpha bits are dropped and full
                // opacity forced.
                darkened -> return 0xFF000000.toInt() or (darkTone(rgb) and 0xFFFFFF)
                pageTint != null -> {
                    val tint = intArrayOf(pageTint shr 16 and 0xFF, pageTint shr 8 and 0xFF, pageTint and 0xFF)
                    // Multiply blend with rounding: channel 200 under tint 128 gives (25600 + 127)
                    // / 255 = 100; a tint of 255 leaves the channel unchanged.
                    channels.indices.map { (channels[it] * tint[it] + 127) / 255 }
                }
                else -> channels.toList()
            }
            // Every branch returns full alpha, whatever alpha bits rgb carried.
            return 0xFF000000.toInt() or (mapped[0] shl 16) or (mapped[1] shl 8) or mapped[2]
        }

        /** The index of the most populous bin; the lowest one wins a tie. */
        private fun mostCommon(counts: IntArray): Int {
            var best = 0
            for (bin in 1 until counts.size) {
                // Strict greater-than keeps the earlier bin on a tie, making the result
                // independent of ties beyond bin order.
                if (counts[bin] > counts[best]) {
                    best = bin
                }
            }
            return best
        }

        /**
         * The average colour of [bin]. A bin's sums are exactly its members, so this is the
         * rounded mean of the pixels that fell into it.
         */
        private fun mean(bin: Int, counts: IntArray, sums: LongArray): Int {
            val n = maxOf(counts[bin], 1).toLong()
            // Adding n / 2 rounds half up: a sum of 5 over 2 pixels gives 3.
            fun channel(sum: Long): Int = ((sum + n / 2) / n).toInt()
            return (channel(sums[bin * 3]) shl 16) or (channel(sums[bin * 3 + 1]) shl 8) or
                channel(sums[bin * 3 + 2])
        }
    }
}
