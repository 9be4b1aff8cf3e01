package com.bradania.mendeley.pdf

import android.graphics.RectF
import android.util.Size

/**
 * Places pages in one unscaled document space and maps between that space and the view
 * through a [DocViewport].
 */
class PageLayout private constructor(
    val mode: ScrollMode,
    /** Each page's frame in unscaled document space, keyed by page index. */
    val frames: Map<Int, RectF>,
    /** The union of every frame. */
    val bounds: RectF,
) {

    /** The viewport that places [page] under [doc], or null when [page] is not in this layout. */
    fun viewportFor(page: Int, doc: DocViewport): PdfViewport? {
        // The offset subtracts the frame origin scaled, so page-local coordinates line up with
        // document space under the same scale.
        val frame = frames[page] ?: return null
        return PdfViewport(
            page,
            doc.scale,
            doc.offsetX - frame.left * doc.scale,
            doc.offsetY - frame.top * doc.scale,
            doc.width,
            doc.height,
        )
    }

    /** Page indices that have a frame, ascending. */
    val pages: List<Int> get() = frames.keys.sorted()

    /** A page's frame as a view-space rect, or null for a page not in this layout. */
    fun frameInView(page: Int, doc: DocViewport): RectF? {
        val f = frames[page] ?: return null
        return RectF(
            f.left * doc.scale - doc.offsetX,
            f.top * doc.scale - doc.offsetY,
            f.right * doc.scale - doc.offsetX,
            f.bottom * doc.scale - doc.offsetY,
        )
    }

    /** The first page whose frame contains the view point. */
    fun pageAt(doc: DocViewport, viewX: Float, viewY: Float): Int? =
        pages.firstOrNull { frameInView(it, doc)?.contains(viewX, viewY) == true }

    /** Pages this viewport can see, in page order. */
    fun visiblePages(doc: DocViewport): List<Int> {
        val view = RectF(0f, 0f, doc.width.toFloat(), doc.height.toFloat())
        return pages.filter { p ->
            val f = frameInView(p, doc) ?: return@filter false
            // Frames that only touch the viewport edge do not count as visible, since
            // RectF.intersects needs positive overlap.
            RectF.intersects(f, view)
        }
    }

    /** The page covering the largest area of the viewport, or null when none covers any. */
    fun dominantPage(doc: DocViewport): Int? {
        val view = RectF(0f, 0f, doc.width.toFloat(), doc.height.toFloat())
        var best: Int? = null
        var bestArea = 0f
        for (p in pages) {
            val f = frameInView(p, doc) ?: continue
            val clip = RectF(f)
            // intersect shrinks clip in place and returns false when there is no overlap, leaving
            // the frame's own area unused.
            if (clip.intersect(view)) {
                val area = clip.width() * clip.height()
                // Strictly greater, so on a tie the earlier page wins, and a page with zero
                // covered area is never chosen.
                if (area > bestArea) {
                    bestArea = area
                    best = p
                }
            }
        }
        return best
    }

    companion object {
        const val COLUMN_GAP = 8.0f
        const val SPREAD_GAP = 6.0f

        /** Two pages side by side when the view is wider than tall and there is more than one page. */
        fun twoUp(viewWidth: Float, viewHeight: Float, pageCount: Int): Boolean =
            viewWidth > viewHeight && pageCount > 1

        /**
         * Page [first] alone, or with [twoUp] pages [first] and [first]+1 side by side with a
         * [SPREAD_GAP] gutter. An out-of-range [first] gives an empty paged layout.
         */
        fun screen(first: Int, sizes: List<Size>, twoUp: Boolean): PageLayout {
            val frames = LinkedHashMap<Int, RectF>()
            // Returns before any frame is added, so the empty layout has an empty rect as bounds.
            val a = sizes.getOrNull(first) ?: return PageLayout(ScrollMode.PAGED, emptyMap(), RectF())
            frames[first] = RectF(0f, 0f, a.width.toFloat(), a.height.toFloat())
            val second = first + 1
            if (twoUp && second < sizes.size) {
                val b = sizes[second]
                // Widths are Int, so the gutter addition makes left a Float; e.g. width 600 puts
                // the second page at 606.
                val left = a.width + SPREAD_GAP
                frames[second] = RectF(left, 0f, left + b.width, b.height.toFloat())
            }
            // twoUp gives HORIZONTAL even when there is no second page to place.
            val mode = if (twoUp) ScrollMode.HORIZONTAL else ScrollMode.PAGED
            return PageLayout(mode, frames, frames.values.union())
        }

        /** Every page as one column, each centred on the widest, separated by [COLUMN_GAP]. */
        fun column(sizes: List<Size>): PageLayout {
            val width = sizes.maxOfOrNull { it.width } ?: 0
            val frames = LinkedHashMap<Int, RectF>()
            var top = 0f
            for ((page, s) in sizes.withIndex()) {
                // Centres pages narrower than the widest; e.g. widths 600 and 500 give the
                // narrower page left 50.
                val left = (width - s.width) / 2f
                frames[page] = RectF(left, top, left + s.width, top + s.height)
                // The gap also follows the last page, but bounds come from frames only, so it adds
                // nothing to the height.
                top += s.height + COLUMN_GAP
            }
            return PageLayout(ScrollMode.VERTICAL, frames, frames.values.union())
        }

        private fun Collection<RectF>.union(): RectF {
            val out = RectF()
            // The first rect seeds the result because RectF.union ignores an empty target, and
            // starting from (0,0,0,0) would not grow past zero correctly.
            for ((i, r) in withIndex()) if (i == 0) out.set(r) else out.union(r)
            return out
        }
    }
}
