package com.bradania.mendeley.translation

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Works out what each line of a slide sits on, for [SlidePaintGround], by reading the rasterised page.
 */
class SlidePaintGrounds(
    private val render: suspend (page: Int, scale: Float) -> Raster?,
    private val keptRegions: suspend (page: Int) -> List<FloatArray> = { emptyList() },
    private val pageSize: suspend (page: Int) -> Pair<Float, Float>?,
) {
    // Guards the caches and the single kept raster, which are all plain maps and fields.
    private val mutex = Mutex()

    /** Readings cached per page and line patch, so each is worked out once. */
    private val readings = HashMap<Key, SlidePaintGround.Reading>()

    /** Only the last rasterised page is kept. */
    private var drawn: Pair<Int, Raster?>? = null

    /** Kept regions per page, fetched once. */
    private val kept = HashMap<Int, List<FloatArray>>()

    /**
     * Stamps each item with the ground it sits on and whether the line keeps its colours.
     */
    suspend fun grounded(items: List<TranslationPageOverlayLayout.Item>): List<TranslationPageOverlayLayout.Item> =
        mutex.withLock {
            val grounded = items.map { it.copy(slideGround = ground(it)) }
            // The raster is dropped once the batch is done so a whole page's pixels are not held
            // between calls; readings stay cached.
            drawn = null
            grounded
        }

    /** What a line sits on, read from the raster and cached. */
    suspend fun reading(item: TranslationPageOverlayLayout.Item): SlidePaintGround.Reading =
        mutex.withLock { readingLocked(item) }

    /** The reading's ground, stamped with whether the line keeps its colours. */
    private suspend fun ground(item: TranslationPageOverlayLayout.Item): SlidePaintGround? {
        val ground = readingLocked(item).ground ?: return null
        return ground.copy(keepsColors = keepsColors(item))
    }

    private suspend fun readingLocked(item: TranslationPageOverlayLayout.Item): SlidePaintGround.Reading {
        val patch = patchRect(item.rect)
        // Cache key in quarter points, so patches that differ only by float noise under 0.25 point
        // share one reading.
        val key = Key(
            item.pageIndex,
            (patch.minX * 4).roundToInt(),
            (patch.minY * 4).roundToInt(),
            (patch.width * 4).roundToInt(),
            (patch.height * 4).roundToInt(),
        )
        readings[key]?.let { return it }
        // A page that will not render, or a patch with no usable reading, falls back to White, and
        // that fallback is cached like any other reading.
        val reading = raster(item.pageIndex)?.let {
            SlidePaintGround.read(it.pixels(patch)) ?: SlidePaintGround.Reading.White
        } ?: SlidePaintGround.Reading.White
        readings[key] = reading
        return reading
    }

    /** Rasterises the page, or reuses the last one if it is the same page. */
    private suspend fun raster(page: Int): Raster? {
        drawn?.takeIf { it.first == page }?.let { return it.second }
        // A missing page size is remembered as a null raster for this page, so later lines on it
        // do not ask again.
        val size = pageSize(page) ?: return null.also { drawn = page to it }
        return render(page, sampleScale(size.first, size.second)).also { drawn = page to it }
    }

    /**
     * Whether most of the line's box lies in the page's kept regions.
     */
    private suspend fun keepsColors(item: TranslationPageOverlayLayout.Item): Boolean {
        val regions = kept.getOrPut(item.pageIndex) { keptRegions(item.pageIndex) }
        if (regions.isEmpty()) return false

        // The line's box mapped to pixels, then divided by the raster's scale.
        val raster = raster(item.pageIndex) ?: return false
        val a = raster.toPixel(item.rect.minX.toDouble(), item.rect.minY.toDouble())
        val b = raster.toPixel(item.rect.maxX.toDouble(), item.rect.maxY.toDouble())
        // Dividing by scale takes the box back to scale 1 pixels, the units the kept regions are
        // compared in.
        val pixelRect = floatArrayOf(
            (min(a.first, b.first) / raster.scale).toFloat(),
            (min(a.second, b.second) / raster.scale).toFloat(),
            (max(a.first, b.first) / raster.scale).toFloat(),
            (max(a.second, b.second) / raster.scale).toFloat(),
        )
        // More than half of the box must be covered; exactly half does not count.
        return keptShare(pixelRect, regions) > 0.5f
    }

    /**
     * Where each line's ink starts and stops, read off the rasterised pages, one page at a time.
     * Lines on pages that already turned are skipped.
     */
    suspend fun reach(ast: OverlayAst, turns: TranslationPageTurns = TranslationPageTurns.NONE): SlideReach = mutex.withLock {
        val byPage = ast.blocks.flatMap { it.lines }
            .filter { !turns.pages.containsKey(it.pageIndex) }
            .groupBy { it.pageIndex }
        val spans = HashMap<SlideReach.Key, Pair<Float, Float>>()
        // Pages go in ascending order so each page is rasterised once while only one raster is
        // kept.
        for (page in byPage.keys.sorted()) {
            val raster = raster(page) ?: continue
            for (line in byPage[page] ?: emptyList()) {
                span(line.rect, raster)?.let { spans[SlideReach.Key.of(page, line.rect)] = it }
            }
        }
        // Same as in grounded: the last raster is released after the pass.
        drawn = null
        SlideReach(spans)
    }

    /** What a page was painted into, with the mapping from page geometry to pixels. */
    class Raster(
        val pixels: IntArray,
        val width: Int,
        val height: Int,
        val scale: Float,
        val toPixel: (x: Double, y: Double) -> Pair<Double, Double>,
    ) {
        fun bounds(rect: PdfRect): List<Int> {
            val a = toPixel(rect.minX.toDouble(), rect.minY.toDouble())
            val b = toPixel(rect.maxX.toDouble(), rect.maxY.toDouble())
            // Floors the low edges and ceils the high ones so every partly covered pixel is
            // included, then clips to the raster.
            return listOf(
                max(0, floor(min(a.first, b.first)).toInt()),
                max(0, floor(min(a.second, b.second)).toInt()),
                min(width, ceil(max(a.first, b.first)).toInt()),
                min(height, ceil(max(a.second, b.second)).toInt()),
            )
        }

        /** The rectangle's pixels, clipped to the raster. */
        fun pixels(rect: PdfRect): IntArray {
            val (left, top, right, bottom) = bounds(rect)
            // A rectangle entirely off the raster, or with no area after clipping, yields no
            // pixels.
            if (right <= left || bottom <= top) return IntArray(0)
            val sample = IntArray((right - left) * (bottom - top))
            var at = 0
            for (y in top until bottom) {
                // Copies one row at a time because the clipped rectangle is narrower than the
                // raster's row stride.
                System.arraycopy(pixels, y * width + left, sample, at, right - left)
                at += right - left
            }
            return sample
        }
    }

    private data class Key(val page: Int, val x: Int, val y: Int, val w: Int, val h: Int)

    companion object {
        const val SAMPLE_SCALE = 2f
        const val MAX_SAMPLE_PIXELS = 2_000_000f

        /** Share of the rectangle's area covered by the regions, at most 1. */
        fun keptShare(rect: FloatArray, regions: List<FloatArray>): Float {
            val area = (rect[2] - rect[0]) * (rect[3] - rect[1])
            if (area <= 0f) return 0f
            // Overlaps are summed without merging regions, so overlapping regions can count twice;
            // the result is capped at 1 below.
            val covered = regions.sumOf { r ->
                val w = min(rect[2], r[2]) - max(rect[0], r[0])
                val h = min(rect[3], r[3]) - max(rect[1], r[1])
                if (w > 0f && h > 0f) (w * h).toDouble() else 0.0
            }
            return min(1f, (covered / area).toFloat())
        }

        /** Where a line's ink starts and stops, measured on the raster, in page points. */
        fun span(line: PdfRect, raster: Raster): Pair<Float, Float>? {
            val (left, top, right, bottom) = raster.bounds(line)
            if (right <= left || bottom <= top) return null

            val band = raster.pixels.copyOfRange(top * raster.width, bottom * raster.width)
            // The band holds whole raster rows from top to bottom, so extent is given the full
            // width and the line's left and right columns inside it; the background is the
            // commonest colour in the line's own pixels, and the gap is 8 points in pixels, e.g.
            // 16 at scale 2.
            val (lo, hi) = SlideReach.extent(
                pixels = band,
                width = raster.width,
                height = bottom - top,
                ownLeft = left,
                ownRight = right,
                ground = SlidePaintGround.mostCommonColor(raster.pixels(line)),
                stopColumns = (8f * raster.scale).roundToInt(),
            )

            // Back out to points on the page's x axis.
            val origin = raster.toPixel(line.minX.toDouble(), line.minY.toDouble())
            // Pixels per point along x, measured across the line itself; the width is floored at
            // 1e-6 so a zero-width line cannot divide by zero.
            val perPoint = (raster.toPixel(line.maxX.toDouble(), line.minY.toDouble()).first - origin.first) /
                (line.maxX - line.minX).toDouble().coerceAtLeast(1e-6)
            // A flipped or degenerate x mapping cannot be backed out, so no span is reported.
            if (perPoint <= 0) return null
            // Page x where pixel column 0 falls, so pixel columns lo and hi map back to points;
            // e.g. minX 100, origin 200 px, 2 px per point gives pageLeft 0 and lo 260 gives 130.
            val pageLeft = line.minX.toDouble() - origin.first / perPoint
            return Pair((pageLeft + lo / perPoint).toFloat(), (pageLeft + hi / perPoint).toFloat())
        }

        /** Render scale: at most [SAMPLE_SCALE], lowered so the page stays within [MAX_SAMPLE_PIXELS]. */
        fun sampleScale(width: Float, height: Float): Float {
            // A page with no area keeps the full scale rather than dividing by zero.
            if (width <= 0f || height <= 0f) return SAMPLE_SCALE
            // Page area times scale squared stays within the budget, e.g. a 2000 by 1500 page
            // gives sqrt(2e6 / 3e6) ≈ 0.82 instead of 2.
            return minOf(SAMPLE_SCALE, sqrt(MAX_SAMPLE_PIXELS / (width * height)))
        }

        /** The line's box widened by one point on each side. */
        fun patchRect(rect: PdfRect): PdfRect {
            val out = 1f
            return PdfRect(rect.minX - out, rect.minY - out, rect.maxX + out, rect.maxY + out)
        }

        /**
         * A linear map from page points to pixels, given where the origin and the x and y ends land.
         */
        fun spanning(
            minX: Double, minY: Double, maxX: Double, maxY: Double,
            origin: Pair<Double, Double>, xEnd: Pair<Double, Double>, yEnd: Pair<Double, Double>,
        ): (x: Double, y: Double) -> Pair<Double, Double> {
            val w = maxX - minX
            val h = maxY - minY
            // A page with no width or height cannot be scaled, so every point maps to the origin.
            if (w == 0.0 || h == 0.0) return { _, _ -> 0.0 to 0.0 }
            val xx = (xEnd.first - origin.first) / w
            val xy = (xEnd.second - origin.second) / w
            val yx = (yEnd.first - origin.first) / h
            val yy = (yEnd.second - origin.second) / h
            // Each page axis may move both pixel axes, which covers rotated pages.
            return { x, y -> (origin.first + xx * (x - minX) + yx * (y - minY)) to (origin.second + xy * (x - minX) + yy * (y - minY)) }
        }

        /**
         * A map solved from three page corners, scaled to the given width and height.
         */
        fun fromCorners(
            topLeftX: Double, topLeftY: Double, topRightX: Double, topRightY: Double,
            bottomLeftX: Double, bottomLeftY: Double,
            width: Int, height: Int,
        ): (x: Double, y: Double) -> Pair<Double, Double> {
            val ax = topRightX - topLeftX
            val ay = topRightY - topLeftY
            val bx = bottomLeftX - topLeftX
            val by = bottomLeftY - topLeftY
            // The determinant of the two edge vectors; zero means the corners are collinear, and
            // every point then maps to 0,0.
            val det = ax * by - ay * bx
            return { x, y ->
                if (det == 0.0) 0.0 to 0.0 else {
                    val px = x - topLeftX
                    val py = y - topLeftY
                    ((px * by - py * bx) / det * width) to ((ax * py - ay * px) / det * height)
                }
            }
        }
    }
}
