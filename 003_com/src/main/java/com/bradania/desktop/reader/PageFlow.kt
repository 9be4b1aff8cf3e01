package com.bradania.desktop.reader

import android.util.Size
import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.min

/**
 * Places pages along one axis for a given [ScrollDirection], in px:
 * page sizes in document points times [pxPerPoint]. Layout, scroll
 * positions, the current page and the mapping between widget positions
 * and the flow's main/cross axes all live here.
 *
 * In paged mode each page sits in a slot at least one viewport long;
 * [Place], [step] and [turn] move between pages there.
 *
 * **RTL.** [rtl] mirrors the main axis only, and only for horizontal
 * flow.
 */
class PageFlow(
    val direction: ScrollDirection,
    private val sizes: List<Size>,
    /** Document px per PDF point at zoom 1. */
    val pxPerPoint: Float,
    /** Viewport size in px. */
    val viewportWidth: Float,
    val viewportHeight: Float,
    /** Scales the dp spacing, margins and thresholds to px. */
    val density: Float = 1f,
    /** Right-to-left reading; only mirrors the main axis of horizontal flow. */
    val rtl: Boolean = false,
) {
    /**
     * Paged mode counts as neither horizontal nor RTL-mirrored, so its main axis is y.
     */
    val horizontal get() = direction == ScrollDirection.HORIZONTAL

    val paged get() = direction == ScrollDirection.PAGED

    /** Horizontal flow running right-to-left. */
    val mirrored get() = horizontal && rtl

    val pageCount get() = sizes.size

    /**
     * The main axis is x only for horizontal flow; vertical and paged flow use y.
     */
    val viewportMain get() = if (horizontal) viewportWidth else viewportHeight
    val viewportCross get() = if (horizontal) viewportHeight else viewportWidth

    /** Gap between pages — continuous flows only. */
    val spacing get() = if (paged) 0f else SPACING_DP * density

    /** Space before the first and after the last page — continuous flows only. */
    val padding get() = if (paged) 0f else PADDING_DP * density

    /**
     * Sizes are in PDF points; multiplying by pxPerPoint gives px.
     */
    fun pageWidth(i: Int) = sizes[i].width * pxPerPoint
    fun pageHeight(i: Int) = sizes[i].height * pxPerPoint

    /** Page extent along the main axis. */
    fun pageMain(i: Int) = if (horizontal) pageWidth(i) else pageHeight(i)

    /** Page extent across the main axis. */
    fun pageCross(i: Int) = if (horizontal) pageHeight(i) else pageWidth(i)

    /** Main-axis space page [i] occupies: its own extent, or in paged
     *  mode at least the viewport and at least the page plus
     *  [PAGED_MARGIN_DP] on each side. */
    fun slot(i: Int) =
        if (paged) max(viewportMain, pageMain(i) + 2 * PAGED_MARGIN_DP * density)
        else pageMain(i)

    /** Slack inside [slot] around the page, split evenly on both sides. */
    fun pageInset(i: Int) = (slot(i) - pageMain(i)) / 2f

    /** Offset where page [i]'s slot starts. */
    fun slotStart(i: Int) = slotStarts[i]

    /** Main-axis offset where page [i] itself starts, inside its slot. */
    fun pageStart(i: Int) = slotStart(i) + pageInset(i)

    /** Slot starts accumulated once: the padding, then each slot plus spacing. */
    private val slotStarts: FloatArray = FloatArray(sizes.size).also { starts ->
        var at = padding
        // The loop runs in the constructor while slotStarts is still being built. slot and padding
        // only read fields set earlier, so this order must stay.
        for (i in sizes.indices) {
            starts[i] = at
            at += slot(i) + spacing
        }
    }

    /** Content extent along the main axis. */
    val contentMain: Float
        get() = when {
            // With no pages there is no last slot, so the padding is not added either.
            sizes.isEmpty() -> 0f
            else -> slotStarts.last() + slot(sizes.lastIndex) + padding
        }

    /** Extent across the main axis: the widest page plus
     *  [CROSS_MARGIN_DP], at least the viewport. */
    val contentCross: Float
        get() = max(
            viewportCross,
            (sizes.indices.maxOfOrNull { i -> pageCross(i) } ?: 0f) +
                CROSS_MARGIN_DP * density,
        )
    /** Whether the cross axis scrolls at all. */
    val crossScrolls get() = contentCross > viewportCross

    /** Where page [i] starts across the main axis, centred in [contentCross]. */
    fun crossStart(i: Int) = (contentCross - pageCross(i)) / 2f

    /**
     * Content shorter than the viewport gives 0, not a negative range.
     */
    val maxScroll get() = (contentMain - viewportMain).coerceAtLeast(0f)

    /** A reading position: page [pageIndex], [offset] px into its slot. */
    data class Place(val pageIndex: Int, val offset: Int)

    /** The scroll offset [offset] px into page [pageIndex]'s slot. */
    fun scrollOf(pageIndex: Int, offset: Int) = slotStart(pageIndex) - padding + offset

    /** Where a scroll offset lands. The spacing after a slot belongs to
     *  the page it follows; past the last slot the last page is used. */
    fun placeOf(scroll: Float): Place {
        // Clamping first keeps an overscrolled position on the last page and a negative one on
        // page 0.
        val s = scroll.coerceIn(0f, maxScroll)
        // Each slot owns the spacing that follows it, so a scroll inside a gap still reports the
        // page before it. Scroll is measured from the padding, so slotStart minus padding is where
        // a slot begins in scroll terms.
        val index = sizes.indices
            .firstOrNull { i -> slotStart(i) - padding + slot(i) + spacing > s }
            ?: sizes.lastIndex
        // The offset is never negative, so scrolls that fall inside the leading padding count as
        // offset 0 of page 0.
        val offset = (s - (slotStart(index) - padding)).toInt().coerceAtLeast(0)
        return Place(index, offset)
    }

    /** Pages that overlap the viewport at [scroll]. */
    fun visiblePages(scroll: Float): IntRange {
        val from = scroll
        val to = scroll + viewportMain
        val visible = sizes.indices.filter {
            // Only the page itself counts, not its slot inset or spacing, so a gap or margin alone
            // on screen gives an empty range.
            pageStart(it) < to && pageStart(it) + pageMain(it) > from
        }
        // Pages are laid out in order, so the first and last overlapping indices bound a
        // contiguous range.
        return if (visible.isEmpty()) IntRange.EMPTY else visible.first()..visible.last()
    }

    /** The page whose slot holds the viewport's centre. */
    fun currentPage(scroll: Float): Int {
        val center = scroll + viewportMain / 2f
        // With no pages this returns 0.
        return sizes.indices
            .firstOrNull { center >= slotStart(it) && center < slotStart(it) + slot(it) }
            // Otherwise the page whose slot centre is nearest.
            ?: sizes.indices.minByOrNull { i ->
                kotlin.math.abs(slotStart(i) + slot(i) / 2f - center)
            } ?: 0
    }

    /** The widget position at flow coordinates [main]/[cross]; the
     *  inverse of [mainOf]/[crossOf]. */
    fun pointerAt(main: Float, cross: Float): Offset =
        if (!horizontal) Offset(cross, main)
        else if (rtl) Offset(viewportWidth - main, cross)
        else Offset(main, cross)

    /** A drag's travel along the main axis, mirrored for RTL horizontal flow. */
    fun mainTravel(travel: Offset): Float =
        if (!horizontal) travel.y
        else if (rtl) -travel.x
        else travel.x

    /** A widget position's coordinate along the main axis, mirrored for
     *  RTL horizontal flow. */
    fun mainOf(position: Offset): Float =
        if (!horizontal) position.y
        else if (rtl) viewportWidth - position.x
        else position.x

    /** A widget position's coordinate across the main axis. */
    fun crossOf(position: Offset): Float =
        if (horizontal) position.y else position.x

    /** A drag's travel across the main axis. */
    fun crossTravel(travel: Offset): Float =
        if (horizontal) travel.y else travel.x

    /**
     * This mirrors x for RTL horizontal flow only, like mainOf, but on 0..1 fractions.
     */
    fun mainFraction(fractionX: Float, fractionY: Float): Float =
        if (!horizontal) fractionY else if (rtl) 1f - fractionX else fractionX

    fun crossFraction(fractionX: Float, fractionY: Float): Float =
        if (horizontal) fractionY else fractionX

    /** A scroll target that brings a point of a page on screen: the
     *  page, the offset into its slot and, when the cross axis scrolls,
     *  the cross scroll. */
    data class Reveal(val pageIndex: Int, val offset: Int, val cross: Int?)

    /** @param pageX,pageY the point in page points, y measured from the
     *  bottom. The point lands [LEAD_DOWN_DP] below the top and
     *  [LEAD_ALONG_DP] in from the leading edge; a missing coordinate
     *  gives offset 0 on the main axis and no cross scroll. */
    fun reveal(pageIndex: Int, pageX: Float?, pageY: Float?): Reveal {
        val size = sizes[pageIndex]
        /**
         * PDF y grows upward, so the point is flipped against the page height before being scaled
         * to px, then pulled LEAD_DOWN_DP up so it lands below the top of the viewport.
         */
        val pdfY = pageY?.let { (size.height - it) * pxPerPoint - LEAD_DOWN_DP * density }
        /**
         * In RTL horizontal flow the leading edge is the page's right side, so x is measured from
         * the width.
         */
        val pdfX = pageX?.let {
            (if (mirrored) size.width - it else it) * pxPerPoint - LEAD_ALONG_DP * density
        }
        val mainDoc = if (horizontal) pdfX else pdfY
        val offset = when {
            mainDoc == null -> 0f
            // Vertical flow adds no inset, because its slots equal the page extent.
            direction == ScrollDirection.VERTICAL -> mainDoc.coerceAtLeast(0f)
            // A page that fits the viewport needs no offset.
            pageMain(pageIndex) <= viewportMain -> 0f
            else -> {
                // The inset is added so the offset is counted from the slot start, which is what
                // Place and scrollOf expect.
                val anchor = pageInset(pageIndex) + mainDoc
                // Paged mode stays within the page's slot.
                anchor.coerceIn(0f, if (paged) maxOffset(pageIndex) else Float.MAX_VALUE)
            }
        }
        /**
         * The cross scroll is left null when the cross axis cannot scroll, so callers keep the
         * cross position as it is.
         */
        val cross = if (!crossScrolls) null else {
            val docCross = if (horizontal) pdfY else pdfX
            docCross?.let {
                (crossStart(pageIndex) + it).coerceIn(0f, contentCross - viewportCross)
            }
        }
        return Reveal(pageIndex, offset.toInt(), cross?.toInt())
    }

    /** A page's worth of travel [forward] from [place]: [SCREEN_SHARE]
     *  of the viewport in vertical flow, one slot plus spacing in
     *  horizontal flow, and a [step] in paged flow. */
    fun pageKey(place: Place, currentPage: Int, forward: Boolean): Paging? = when (direction) {
        ScrollDirection.VERTICAL -> Paging.By(viewportMain * SCREEN_SHARE * sign(forward))
        ScrollDirection.HORIZONTAL -> {
            // Stride by the slot of the current page.
            Paging.By(
                (slot(currentPage.coerceIn(0, sizes.lastIndex)) + spacing) * sign(forward),
            )
        }
        // In paged flow a page key moves 0.9 of the viewport within the page, or turns at its
        // edge.
        ScrollDirection.PAGED -> step(place, viewportMain * SCREEN_SHARE * sign(forward))
    }

    /** One line step: continuous flow scrolls, paged flow steps within
     *  the page and turns at its edges. */
    fun lineKey(place: Place, forward: Boolean): Paging? =
        if (paged) step(place, WHEEL_STEP_DP * density * sign(forward))
        else Paging.By(WHEEL_STEP_DP * density * sign(forward))

    /** What a key or gesture asks for: [By] scrolls by a distance, [To]
     *  goes to a page and an offset into its slot. */
    sealed interface Paging {
        data class By(val distance: Float) : Paging
        data class To(val pageIndex: Int, val offset: Int) : Paging
    }

    private fun sign(forward: Boolean) = if (forward) 1f else -1f
    /**
     * A page shorter than the viewport has maxOffset 0, so it has no in-page travel and every step
     * turns.
     */
    fun maxOffset(pageIndex: Int) = (slot(pageIndex) - viewportMain).coerceAtLeast(0f)

    /** Confines [delta] to the current page in paged mode; continuous
     *  flow passes it through. */
    fun clampWithin(place: Place, delta: Float): Float {
        if (!paged) return delta
        // The offset stays in 0..maxOffset of the current slot, so the returned delta can be
        // shorter than asked for, or zero.
        val to = (place.offset + delta).coerceIn(0f, maxOffset(place.pageIndex))
        return to - place.offset
    }

    /** Whether [place] already sits at the end of its page in the
     *  [forward] direction (to the whole px going forward). */
    fun atEnd(place: Place, forward: Boolean): Boolean = when {
        // Comparing with the whole px absorbs the truncation to Int in Place.offset, which could
        // otherwise keep a step from ever reaching the end.
        forward -> place.offset >= maxOffset(place.pageIndex).toInt()
        else -> place.offset <= 0
    }

    /** Turn to the page [forward] of [pageIndex], at its start going
     *  forward and at its end going back, or nothing past either end. */
    fun turn(pageIndex: Int, forward: Boolean): Paging.To? {
        val landing = pageIndex + if (forward) 1 else -1
        if (landing !in sizes.indices) return null
        // Going back lands at the end of the previous page, so reading continues from its bottom.
        return Paging.To(landing, if (forward) 0 else maxOffset(landing).toInt())
    }

    /** A turn for a swipe that went [past] the page edge in paged mode;
     *  `null` outside paged mode or under [SWIPE_DP]. */
    fun swipeTurn(pageIndex: Int, past: Float): Paging.To? {
        if (!paged) return null
        // Swipes shorter than SWIPE_DP, in either direction, never turn.
        if (kotlin.math.abs(past) < SWIPE_DP * density) return null
        return turn(pageIndex, past > 0f)
    }

    /** Where a step of [delta] lands from [place]: further into the
     *  page while it lasts, and a [turn] once the page is at its end. */
    fun step(place: Place, delta: Float): Paging.To? {
        val forward = delta > 0
        // A step only turns the page once the current one is exhausted. A step that reaches the
        // end stops there, and the next step turns.
        if (atEnd(place, forward)) return turn(place.pageIndex, forward)
        return Paging.To(place.pageIndex, (place.offset + clampWithin(place, delta)).toInt())
    }

    /** Layout proportions and thresholds. */
    companion object {
        const val SPACING_DP = 12f
        const val PADDING_DP = 16f

        /** Room added across the main axis around the widest page. */
        const val CROSS_MARGIN_DP = 48f

        /** Margin on each side of a page in paged mode. */
        const val PAGED_MARGIN_DP = 16f

        /** How far below the top and in from the leading edge a revealed
         *  point lands. */
        const val LEAD_DOWN_DP = 96f
        const val LEAD_ALONG_DP = 120f

        /** One wheel or line-key step. */
        const val WHEEL_STEP_DP = 64f

        /** Share of the viewport a page key travels. */
        const val SCREEN_SHARE = 0.9f

        /** Swipe distance past the page edge that turns the page. */
        const val SWIPE_DP = 48f

        /** The smallest zoom [fitZoom] returns. */
        const val MIN_FIT_ZOOM = 0.2f

        /** Zoom that fits the widest page across the pane and, unless the
         *  flow is vertical, the tallest page down it, leaving a margin;
         *  1 when there are no pages. */
        fun fitZoom(
            direction: ScrollDirection,
            sizes: List<Size>,
            paneWidthDp: Float,
            paneHeightDp: Float,
        ): Float {
            // Returns 1 before any division when there are no pages, so maxOf on the next line
            // never sees an empty list. The 48 dp is subtracted from the pane before dividing; a
            // 400 dp pane and a 600-point page give (400 - 48) / 600 ≈ 0.59.
            val width = sizes.maxOfOrNull { it.width } ?: return 1f
            val height = sizes.maxOf { it.height }
            val byWidth = (paneWidthDp - CROSS_MARGIN_DP) / width
            // Vertical flow fits the width only.
            return (if (direction == ScrollDirection.VERTICAL) byWidth
                else min(byWidth, (paneHeightDp - CROSS_MARGIN_DP) / height))
                .coerceAtLeast(MIN_FIT_ZOOM)
        }
    }
}
