package com.bradania.mendeley.reader

import android.graphics.RectF
import com.bradania.mendeley.annotations.StoredHighlight
import kotlin.math.max
import kotlin.math.min

/**
 * Layout and styling of the comment cards shown in a margin rail beside the reader page.
 */
object MarginComments {
    const val PREFERENCE_KEY = "scholar.reader.marginComments"
    internal const val WIDTH_FRACTION = 0.27f
    internal const val MINIMUM_WIDTH = 200f
    internal const val MAXIMUM_WIDTH = 300f
    internal const val MINIMUM_PAPER_WIDTH = 440f  // never shrink the printed page below this for a rail
    internal const val MINIMUM_READER_WIDTH = 640f // narrowest reader that offers the menu row
    internal const val GAP = 6f
    internal const val LIFT = 4f
    internal const val OUTER_INSET = 8f
    internal const val LEADER_RUN = 14f   // dp between the card and the page edge, crossed by the leader

    /** Default band outside the visible field within which cards are still kept. */
    internal const val OVERSCAN = 240f
    internal const val MAXIMUM_LINES = 6
    internal const val TEXT_SIZE = 13f
    internal const val CARD_CORNER = 8f
    internal const val STRIPE_WIDTH = 3f
    internal const val PADDING_TOP = 7f
    internal const val PADDING_BOTTOM = 7f
    internal const val PADDING_NEAR = 11f
    internal const val PADDING_FAR = 9f
    internal const val LEADER_WIDTH = 1.5f
    internal const val LEADER_JOG = 4f

    enum class Kind { MARKUP, NOTE, HANDWRITTEN_NOTE }

    /** @param id The owning [StoredHighlight] id. */
    data class Item(
        val id: String,
        val kind: Kind,
        val text: String,
        val colorArgb: Int,
        val pageIndex: Int,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    ) {
        /**
         * Handwritten notes store no text, so the caller passes the placeholder to show.
         */
        fun words(handwrittenNote: String): String =
            if (kind == Kind.HANDWRITTEN_NOTE) handwrittenNote else text
    }

    /** Whether any of the rows yields a card. */
    fun hasItems(
        rows: List<StoredHighlight>,
        hasHandwriting: (StoredHighlight) -> Boolean = { false },
    ): Boolean = firstPageRows(rows).any { item(it, hideMarkup = false, hideSticky = false, hasHandwriting = hasHandwriting) != null }

    /**
     * One card per highlight id, with markup comments and sticky notes optionally hidden.
     */
    fun items(
        rows: List<StoredHighlight>,
        hideMarkup: Boolean = false,
        hideSticky: Boolean = false,
        hasHandwriting: (StoredHighlight) -> Boolean = { false },
    ): List<Item> = firstPageRows(rows)
        .mapNotNull { item(it, hideMarkup, hideSticky, hasHandwriting) }

    /** Keeps one row per id: the one on the earliest page. */
    private fun firstPageRows(rows: List<StoredHighlight>): Collection<StoredHighlight> =
        rows.fold(linkedMapOf<String, StoredHighlight>()) { byId, row ->
            val known = byId[row.id]
            // A strict "<" keeps the first row seen when two share the lowest page. A replaced row
            // keeps its id's original place in the linked map, so output order is first appearance
            // of each id.
            if (known == null || row.pageIndex < known.pageIndex) byId[row.id] = row
            byId
        }.values

    private fun item(
        row: StoredHighlight,
        hideMarkup: Boolean,
        hideSticky: Boolean,
        hasHandwriting: (StoredHighlight) -> Boolean,
    ): Item? {
        // A row with no rects has no position on the page, so it gets no card.
        if (row.pageRects.isEmpty()) return null
        val (kind, text) = when (row.kind) {
            "sticky_note" -> {
                if (hideSticky) return null
                val note = cardText(row.text)
                when {
                    note.isNotEmpty() -> Kind.NOTE to note
                    // A sticky note with blank text still gets a card when it has handwriting. Its
                    // text stays empty, and words() supplies the placeholder instead.
                    hasHandwriting(row) -> Kind.HANDWRITTEN_NOTE to ""
                    else -> return null
                }
            }
            "underline", "highlight" -> {
                if (hideMarkup) return null
                val comment = cardText(row.comment)
                // Markup rows show a card only when they carry a comment; the highlighted text
                // itself is never shown.
                if (comment.isEmpty()) return null
                Kind.MARKUP to comment
            }
            else -> return null
        }
        // Page rects use a y-up space, so top is the largest y and bottom the smallest; each
        // sentinel starts beyond any real value, so the first rect always replaces it.
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var top = -Float.MAX_VALUE
        var bottom = Float.MAX_VALUE
        row.pageRects.forEach { r ->
            left = minOf(left, min(r.left, r.right))
            right = maxOf(right, max(r.left, r.right))
            top = maxOf(top, max(r.top, r.bottom))
            bottom = minOf(bottom, min(r.top, r.bottom))
        }
        return Item(row.id, kind, text, row.colorArgb, row.pageIndex, left, top, right, bottom)
    }

    /** Trims the text and each line, dropping leading blank lines and collapsing runs of blank lines. */
    fun cardText(raw: String?): String {
        if (raw == null) return ""
        val kept = mutableListOf<String>()
        // Trimming the whole text first means no blank lines are left at the end. A blank line is
        // skipped when nothing is kept yet or the last kept line is blank, so runs collapse to
        // one.
        raw.trim().lines().map(String::trim).forEach { line ->
            if (line.isEmpty() && (kept.lastOrNull().isNullOrEmpty())) return@forEach
            kept.add(line)
        }
        return kept.joinToString("\n")
    }

    /** Rail width: 27% of the pane clamped to 200..300, or null when the page would be left too narrow. */
    fun stripWidth(paneWidth: Float): Float? {
        // A 1000 pane gives 270. A 600 pane clamps up to 200, which leaves 400 for the page, below
        // 440, so null is returned.
        val desired = min(MAXIMUM_WIDTH, max(MINIMUM_WIDTH, Math.round(paneWidth * WIDTH_FRACTION).toFloat()))
        return desired.takeIf { paneWidth - it >= MINIMUM_PAPER_WIDTH }
    }

    /** The menu row shows only when there are cards, outside reading mode, on a wide enough reader. */
    fun menuRowShown(readerWidth: Float, readingMode: Boolean, hasItems: Boolean): Boolean =
        hasItems && !readingMode && readerWidth >= MINIMUM_READER_WIDTH

    data class Anchor(val id: String, val top: Float, val x: Float, val height: Float)

    data class Placement(
        val id: String,
        val top: Float,
        val height: Float,
        val anchorTop: Float,
    ) {
        /**
         * Bottom is derived from top, so it follows any push-down applied in place().
         */
        val bottom get() = top + height
    }

    /**
     * Gives every card its target's row, lifted slightly, but pushes it down whenever it would
     * otherwise overlap the card before it.
     */
    fun place(
        anchors: List<Anchor>,
        gap: Float = GAP,
        lift: Float = LIFT,
    ): List<Placement> {
        // Sorting by top, then x, then id gives a stable order even when anchors share a row, so
        // cards do not swap places between layouts.
        val ordered = anchors.sortedWith(compareBy({ it.top }, { it.x }, { it.id }))
        var floor = -Float.MAX_VALUE
        return ordered.map { anchor ->
            val top = maxOf(anchor.top - lift, floor)
            Placement(anchor.id, top, anchor.height, anchor.top).also {
                floor = it.bottom + gap
            }
        }
    }

    /** A card survives while any of it is inside the live field or an overscan band of it. */
    fun isNear(placement: Placement, height: Float, overscan: Float): Boolean =
        placement.bottom > -overscan && placement.top < height + overscan

    /** Markup markers point at the given top; other markers are centered on it. */
    fun pointedTop(item: Item, top: Float, markerSize: Float): Float =
        if (item.kind == Kind.MARKUP) top else top - markerSize / 2f

    /** Note cards open on tap; markup comment cards do not. */
    fun opens(item: Item): Boolean =
        item.kind != Kind.MARKUP

    /**
     * Column-local card geometry for one pane.
     *
     * The card keeps OUTER_INSET from the outer edge and LEADER_RUN from the page side, where its
     * leader runs to the page edge.
     */
    class CardColumn(
        private val width: Float,
        private val density: Float,
        private val pageOnLeft: Boolean,
    ) {
        /**
         * Insets are in dp, so they are scaled by density. At density 2 and width 540, this gives
         * 540 - 16 - 28 = 496.
         */
        val cardWidth = (width - OUTER_INSET * density - LEADER_RUN * density).toInt()
        val textWidth = (cardWidth - (PADDING_NEAR + PADDING_FAR) * density).toInt()
            .coerceAtLeast(1)
        val cardX = (if (pageOnLeft) LEADER_RUN else OUTER_INSET) * density

        /** Writes x1,y1,x2,y2,x3,y3 at [at]: page edge, a short jog, then the card edge at its first line. */
        fun leader(placement: Placement, firstLine: Float, out: FloatArray, at: Int = 0) {
            val edgeX = if (pageOnLeft) 0f else width
            // The leader starts 6 dp below the anchor's top, not at it.
            val markY = placement.anchorTop + 6f * density
            out[at] = edgeX
            out[at + 1] = markY
            out[at + 2] = edgeX + (if (pageOnLeft) LEADER_JOG else -LEADER_JOG) * density
            out[at + 3] = markY
            // The leader ends at whichever card edge faces the page.
            out[at + 4] = if (pageOnLeft) cardX else cardX + cardWidth
            out[at + 5] = placement.top + firstLine
        }
    }

    /** Card background: dark grey in dark mode, else white. */
    fun cardFill(dark: Boolean): Int = if (dark) 0xFF333333.toInt() else 0xFFFFFFFF.toInt()

    /** Text color; the handwritten-note placeholder is fainter than comment text. */
    fun ink(kind: Kind, dark: Boolean): Int = if (kind == Kind.HANDWRITTEN_NOTE) {
        if (dark) 0x99FFFFFF.toInt() else 0x99000000.toInt()
    } else {
        if (dark) 0xF2FFFFFF.toInt() else 0xDE000000.toInt()
    }

    /** The persisted note color; alpha is ignored so this remains a solid comment stripe. */
    fun stripeColor(item: Item): Int = item.colorArgb or 0xFF000000.toInt()

    /** The item color at about 90% opacity for its leader line. */
    fun leaderColor(item: Item): Int = (item.colorArgb and 0x00FFFFFF) or 0xE6000000.toInt()
}
