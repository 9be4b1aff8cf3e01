package com.bradania.zotero.pdf

import android.graphics.RectF
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

/**
 * Builds a page's reading lines from the text rectangles of a [ReadingLineSource]: fragments are
 * grouped into rows, each row is split into bands, and each band is read as its lines.
 *
 * In this class, `size` is a fragment's type size as reported by [LineFragment].
 */
internal class ReadingLineMerger(
    private val source: ReadingLineSource,
    private val debug: ((String) -> Unit)? = null,
) {
    /** The reading lines of a single page, rebuilt anew each time it is called. */
    suspend fun lines(pageIndex: Int): List<ReadingLine> {
        val fragments = fragments(pageIndex)
        // Returning here also keeps the later maxOf, minOf and reduce calls from running on an
        // empty list, where they would throw.
        if (fragments.isEmpty()) return emptyList()
        val pageSize = PageLineGeometry.runningTypeSize(fragments)
        // A drop cap is read with the paragraph it opens, so set it apart first: a large letter
        // counts as a drop cap only when some fragment opens beside it.
        val caps = fragments
            .filterTo(Collections.newSetFromMap(IdentityHashMap<LineFragment, Boolean>())) { fragment ->
                DropCaps.isDropCap(fragment, pageSize) &&
                    fragments.any { DropCaps.opensBeside(fragment, it) }
            }
        // Runs of sideways fragments that together form vertical lines.
        val sideways = sidewaysLines(fragments.filterNot { it in caps })
        val (rows, vertical) = rows(fragments, pageSize, caps, sideways)

        // Gather the bands of every row into one list, then read them in a single pass.
        val bands = mutableListOf<Band>()
        val layers = mutableListOf<Int>()
        rows.forEachIndexed { rowIndex, row ->
            if (vertical[rowIndex] && row.size > 1) {
                // A sideways column is read whole, as one band.
                val whole = row.map { it.rect }.reduce(PageLineGeometry::union)
                bands += Band(
                    rect = whole,
                    size = row.maxOf { it.size },
                    parts = row.toMutableList(),
                )
                layers += -1
                return@forEachIndexed
            }

            val rowLayers = ReadingLineLayers.of(row)
            rowLayers.forEach { layer ->
                mergeRow(layer, pageSize, caps).forEach { band ->
                    bands += band
                    // layers stays index-aligned with bands. A row with a single layer is tagged
                    // -1, like a sideways column, and only rows split into several layers carry
                    // their row index.
                    layers += if (rowLayers.size > 1) rowIndex else -1
                }
            }
        }
        // The parts lists and the layer array are passed in the same order, so entry k of each
        // describes band k.
        source.bands(bands.map { it.parts }, layers.toIntArray())
        // A band much wider than half the page's text is a sign that joining swallowed a
        // neighbouring column; log its parts.
        if (debug != null) {
            // This is the spread of all text on the page, margin to margin. A band wider than 55%
            // of it is logged.
            val textWidth = fragments.maxOf { it.rect.right } - fragments.minOf { it.rect.left }
            for (band in bands) {
                if (band.rect.width() > textWidth * 0.55f) {
                    debug("wide p${pageIndex + 1} pageSize=$pageSize " +
                        band.parts.sortedBy { it.rect.left }
                            .joinToString(" | ") { "'${it.text.take(10)}'@${it.rect.left.toInt()}-${it.rect.right.toInt()} s${it.size}" })
                }
            }
        }

        // A band with a drop cap standing off its body first tries to read as one line with the
        // cap's letter in front. If that gives no line, the band is read like any other.
        return bands.flatMap { band ->
            band.tallCap(caps)?.let { cap ->
                return@flatMap lineBesideTallCap(band, cap, caps)?.let(::listOf)
                    ?: source.lines(band.textRect(caps), band.size, band.parts.sortedBy { it.rect.left })
            }
            source.lines(band.textRect(caps), band.size, band.parts.sortedBy { it.rect.left })
        }
    }

    /**
     * The text fragments of the page. Vertical runs are read too, and those that turn out to be
     * margin stamps are dropped.
     */
    private suspend fun fragments(pageIndex: Int): List<LineFragment> {
        val rects = source.rects()
        val fragments = arrayOfNulls<LineFragment>(rects.size)

        val vertical = ArrayList<Int>()
        rects.forEachIndexed { i, rect ->
            val width = rect.right - rect.left
            // Rects have y growing upward, so top is the larger value and height comes out
            // positive for upright text.
            val height = rect.top - rect.bottom
            if (isTextRect(width, height)) {
                fragments[i] = source.fragment(rect)
            } else if (width > 0.5f &&
                MarginStamps.isVerticalRun(width, height)) {
                // A vertical run is kept only when its text is not vertical writing. Null from
                // source.fragment drops the rect as well.
                source.fragment(rect)?.takeUnless { MarginStamps.isVerticalWriting(it.text) }?.let {
                    fragments[i] = it
                    vertical += i
                }
            }
        }

        if (vertical.isNotEmpty()) {
            // Vertical runs are judged as margin stamps against the rest of the page's text.
            val isRun = BooleanArray(rects.size)
            vertical.forEach { isRun[it] = true }
            // Vertical runs are left out of the body, so a run is never judged against itself or
            // the other runs.
            val body = fragments.filterIndexed { i, it -> it != null && !isRun[i] }.filterNotNull()
            // The stamps come back as positions in the list of vertical runs, not as rect indices.
            // That is why the next line maps k back to i through vertical.
            val stamps = PageLineGeometry.marginStamps(body, vertical.map { fragments[it]!! }, pageIndex == 0)
            vertical.forEachIndexed { k, i -> if (k in stamps) fragments[i] = null }
        }

        return fragments.filterNotNull()
    }

    /**
     * Group consecutive sideways fragments into vertical lines. Only runs of more than one
     * fragment that are vertical as a whole are kept.
     */
    private fun sidewaysLines(fragments: List<LineFragment>): List<List<LineFragment>> {
        val columns = mutableListOf<List<LineFragment>>()
        var column = mutableListOf<LineFragment>()

        fun flush() {
            // A single sideways fragment never forms a column, and the check also guarantees
            // reduce has something to fold.
            if (column.size > 1) {
                val rect = column.map { it.rect }.reduce(PageLineGeometry::union)
                if (PageLineGeometry.isVertical(rect, column.maxOf { it.size })) columns += column
            }
            column = mutableListOf()
        }

        for (fragment in fragments) {
            if (!fragment.sideways) {
                flush()
                continue
            }
            column.lastOrNull()?.let { previous ->
                val em = maxOf(previous.size, fragment.size)
                // The next sideways fragment is expected to start above the previous one. The gap
                // may be negative when they overlap. With em = 10, the gap must stay within
                // -10.5..10.5 and the centre drift within 5, or a new column starts.
                val gap = fragment.rect.bottom - previous.rect.top
                val drift = (fragment.rect.left + fragment.rect.right) / 2 -
                    (previous.rect.left + previous.rect.right) / 2
                if (gap > em * SIDEWAYS_GAP_EM ||
                    gap < -em * SIDEWAYS_GAP_EM ||
                    abs(drift) > em * SIDEWAYS_DRIFT_EM
                ) {
                    flush()
                }
            }
            column.add(fragment)
        }
        flush()
        return columns
    }

    /**
     * The line beside a drop cap that stands off it: the band is read without its caps, and the
     * cap's letter is put in front by [DropCaps].
     */
    private suspend fun lineBesideTallCap(
        band: Band,
        cap: LineFragment,
        caps: Set<LineFragment>,
    ): ReadingLine? {
        val body = band.parts
                .filterNot { it in caps }
                .sortedBy { it.rect.left }
        return source.line(
            band.body(caps),
            body.maxOf { it.size },
            body,
        )?.let { DropCaps.withLetterInFront(it, cap) }
    }

    /** Group fragments into rows: one row per line of text in all its columns. */
    private fun rows(
        fragments: List<LineFragment>,
        pageSize: Float,
        caps: Set<LineFragment>,
        sidewaysLines: List<List<LineFragment>>,
    ): Pair<List<List<LineFragment>>, List<Boolean>> {
        val rows = mutableListOf<MutableList<LineFragment>>()
        val bands = mutableListOf<RectF>()
        val heights = mutableListOf<Float>()
        val drift = mutableListOf<Pair<LineFragment, Int>>()
        val vertical = mutableListOf<Boolean>()
        val sidewaysRow = IdentityHashMap<LineFragment, List<LineFragment>>()
        sidewaysLines.forEach { run -> run.forEach { sidewaysRow[it] = run } }
        val placedSideways = Collections.newSetFromMap(IdentityHashMap<List<LineFragment>, Boolean>())
        // A drop cap belongs to the paragraph it opens, and is grouped with it later.
        val (capList, rest) = fragments.partition { it in caps }
        // Fragments at or below this size count as scripts or markers.
        val limit = scriptLimit(pageSize)

        // Highest fragments come first because y grows upward, so rows are opened in top-to-bottom
        // reading order.
        for (fragment in rest.sortedByDescending { it.rect.top }) {
            val fragmentHeight = fragment.rect.top - fragment.rect.bottom
            val run = sidewaysRow[fragment]
            if (run != null) {
                // add returns true only the first time. A whole sideways run becomes one row at
                // its first fragment met, and later members are skipped. The row's height is that
                // first fragment's height.
                if (placedSideways.add(run)) {
                    rows += run.toMutableList()
                    bands += run.map { it.rect }.reduce(PageLineGeometry::union)
                    heights += fragmentHeight
                    vertical += true
                }
                continue
            }
            // A lone vertical fragment gets a row of its own.
            if (MarginStamps.isVerticalRun(fragment.rect.width(), fragmentHeight)) {
                rows += mutableListOf(fragment)
                bands += RectF(fragment.rect)
                heights += fragmentHeight
                vertical += true
                continue
            }
            // Vertical rows never take a horizontal fragment, and a fragment joins the earliest
            // row that matches, not the closest one.
            val row = bands.indices.firstOrNull { r ->
                !vertical[r] &&
                    PageLineGeometry.sameRow(bands[r], fragment.rect, heights[r]) &&
                    !linesApart(fragment, limit, rows, r)
            } ?: -1
            if (row < 0) {
                rows += mutableListOf(fragment)
                bands += RectF(fragment.rect)
                heights += fragmentHeight
                vertical += false
            } else {
                rows[row].add(fragment)
                val shared = PageLineGeometry.overlap(bands[row], fragment.rect)
                val smaller = minOf(fragmentHeight, heights[row])
                // Half the smaller height must be shared for the band to grow. With heights 10 and
                // 12, more than 5 units must overlap. Otherwise the band would creep toward the
                // next line.
                if (shared > smaller * 0.5f) {
                    bands[row] = PageLineGeometry.union(bands[row], fragment.rect)
                    heights[row] = maxOf(heights[row], fragmentHeight)
                } else {
                    // Only a sliver of the band is shared: the band stays as it is, and the
                    // fragment may still move to another row below.
                    drift += fragment to row
                }
            }
        }

        // Fragments that may still move to another row: those that only grazed their row, and
        // the small ones (scripts, markers) of the horizontal rows.
        val stray = Collections.newSetFromMap(IdentityHashMap<LineFragment, Boolean>())
        // Only the fragment is taken from each pair. The row index it joined is not needed,
        // because the stray is looked up again by scanning rows.
        drift.forEach { (fragment) -> stray += fragment }
        rows.forEachIndexed { r, row ->
            if (!vertical[r]) row.filterTo(stray) { it.size <= limit }
        }

        // Each stray goes to the row whose anchoring fragments beside it it overlaps most. Only
        // fragments that will not themselves move anchor a stray; repeat until nothing changes.
        val placed = Collections.newSetFromMap(IdentityHashMap<LineFragment, Boolean>())
        var changed = true
        // The loop ends because changed is set only when a piece enters placed, and placed pieces
        // are skipped afterwards. Each stray can therefore cause at most one more pass.
        while (changed) {
            changed = false
            for (row in rows.indices) {
                for (piece in rows[row].filter { it in stray && it !in placed }) {
                    // A stray that sits beside an anchoring fragment of its own row stays there.
                    if (rows[row].any { it !== piece && anchors(stray, placed, it) && besides(it, piece) }) {
                        placed += piece
                        changed = true
                        continue
                    }
                    // When rows tie on overlap, maxByOrNull keeps the first of them. A stray with
                    // no anchoring neighbour in any other row stays where it is.
                    val home = rows.indices
                        .filter { it != row && !vertical[it] }
                        .mapNotNull { other ->
                            val anchor = rows[other].filter { anchors(stray, placed, it) && besides(it, piece) }
                                .maxOfOrNull { PageLineGeometry.overlap(it.rect, piece.rect) }
                                ?: return@mapNotNull null
                            other to anchor
                        }
                        .maxByOrNull { it.second }
                    if (home != null) {
                        rows[row].remove(piece)
                        rows[home.first].add(piece)
                        placed += piece
                        changed = true
                    }
                }
            }
        }

        // Each drop cap joins the horizontal row that DropCaps picks for it, or a row of its own.
        capList.forEach { cap ->
            val home = DropCaps.rowOf(cap, rows.mapIndexed { r, row -> if (vertical[r]) emptyList() else row })
            if (home < 0) {
                rows += mutableListOf(cap)
                // Only rows and vertical are grown here. bands and heights are no longer read
                // after this point.
                vertical += false
            } else {
                rows[home].add(cap)
            }
        }

        return rows to vertical
    }

    /** The reading lines of one row of one column, and the fragments each takes. */
    private fun mergeRow(row: List<LineFragment>, pageSize: Float, caps: Set<LineFragment>): List<Band> {
        val bands = mutableListOf<Band>()
        var band: Band? = null
        for (fragment in row.sortedBy { it.rect.left }) {
            val current = band
            // Fragments are taken left to right, so the gap in joins is always measured from the
            // band's current right edge.
            if (current != null && current.joins(fragment, caps, pageSize)) {
                current.add(fragment)
            } else {
                current?.let(bands::add)
                band = Band(RectF(fragment.rect), fragment.size, mutableListOf(fragment))
            }
        }
        band?.let(bands::add)
        return bands
    }

    /**
     * Whether [other] continues this band's reading line: it must share the band's row, or sit
     * beside it as a script, and follow within a word gap, or within a wider gap after a row
     * marker, a float label or a table-of-contents leader.
     */
    private fun Band.joins(other: LineFragment, caps: Set<LineFragment>, pageSize: Float): Boolean {
        val line = body(caps)
        val rect = other.rect
        val sameRow = PageLineGeometry.sameRow(line, rect) || scriptBeside(this, other, pageSize)
        if (!sameRow) return false
        // A lone drop cap does not take a piece whose top lies more than half the piece's height
        // below the cap's top.
        if (isDropCapOnly(caps) && rect.top < line.top - (rect.top - rect.bottom) * 0.5f) return false
        // Vertical text stands on its own.
        if (parts.size == 1 && isVertical(parts[0]) || isVertical(other)) return false
        // Sized by the band without its drop caps, capped at a multiple of the page size.
        val gap = rect.left - this.rect.right
        val bandSize = parts.filterNot { it in caps }.maxOfOrNull { it.size } ?: size
        // With a page size of 10 and a band size of 30, em is capped at 20. Words then join while
        // the gap is under 21.
        val em = minOf(maxOf(bandSize, other.size), pageSize * EM_MAX_PAGE_SIZES)
        return when {
            gap < em * WORD_GAP_EM -> true
            // The marker is the band's whole text so far, whitespace removed. The wider gap
            // applies only while the band holds nothing but the marker.
            markerText().let { it.isNotEmpty() && ROW_MARKER.matches(it) && gap < em * ROW_MARKER_GAP_EM } -> true
            // A float label such as "Figure 1" joins the caption text after it.
            FLOAT_LABEL.matches(markerText()) && gap < em * FLOAT_LABEL_GAP_EM -> true
            // A table-of-contents entry ending in a leader joins its page number.
            TOC_LEADER_END.containsMatchIn(parts.maxByOrNull { it.rect.right }?.text ?: "") &&
                PAGE_NUMBER.matches(other.text) &&
                gap < em * TOC_PAGE_NUMBER_GAP_EM -> true
            else -> false
        }
    }

    /**
     * Whether two fragments sit side by side: a small horizontal gap, at most a kerning overlap,
     * and a share of the lower one's height overlapping vertically.
     */
    private fun besides(a: LineFragment, b: LineFragment): Boolean {
        val gap = PageLineGeometry.gap(a, b)
        val em = maxOf(a.size, b.size)
        val lower = minOf(a.rect.top - a.rect.bottom, b.rect.top - b.rect.bottom)
        // Both bounds use the larger size. With em = 8, the gap must lie strictly between -2 and
        // 8, and the vertical overlap must exceed a quarter of the lower height.
        return gap < em * BESIDE_MAX_GAP_EM &&
            gap > -em * BESIDE_KERN_OVERLAP_EM &&
            PageLineGeometry.overlap(a.rect, b.rect) > lower * BESIDE_LEVEL_SHARE
    }

    /**
     * Whether [piece] is a script (or follows one) just after the band's rightmost part,
     * overlapping it vertically.
     */
    private fun scriptBeside(current: Band, piece: LineFragment, pageSize: Float): Boolean {
        val limit = scriptLimit(pageSize)
        val last = current.parts.maxByOrNull { it.rect.right } ?: return false
        // At least one of the two must be script-sized. Two large fragments are never joined this
        // way, however close they sit.
        if (piece.size > limit && last.size > limit) return false
        val gap = piece.rect.left - current.rect.right
        // No upper bound on the gap is set here. Any vertical overlap with the rightmost part is
        // enough once the kerning limit is met.
        return gap > -maxOf(piece.size, last.size) * BESIDE_KERN_OVERLAP_EM &&
            PageLineGeometry.overlap(last.rect, piece.rect) > 0f
    }

    private fun isVertical(piece: LineFragment): Boolean = PageLineGeometry.isVertical(piece.rect, piece.size)

    /** Whether [fragment] can anchor others: it is not a stray, or it has already been placed. */
    private fun anchors(stray: Set<LineFragment>, placed: Set<LineFragment>, fragment: LineFragment) =
        fragment !in stray || fragment in placed

    /**
     * Whether [fragment] belongs to a different line than row [row], though the rows' bands
     * meet: it is larger than a script, and the row has large fragments near it, none of which
     * overlaps it vertically.
     */
    private fun linesApart(fragment: LineFragment, limit: Float, rows: List<List<LineFragment>>, row: Int): Boolean {
        // Scripts and markers are never set apart.
        if (fragment.size <= limit) return false

        val near = rows[row].filter {
            it.size > limit && PageLineGeometry.gap(it, fragment) < maxOf(it.size, fragment.size)
        }
        // With no large fragment nearby, the fragment is never set apart, even if it shares no
        // height with the row.
        return near.isNotEmpty() && near.none { PageLineGeometry.overlap(it.rect, fragment.rect) > 0f }
    }

    /** The reading line being assembled from the fragments that have joined it. */
    private class Band(var rect: RectF, var size: Float, val parts: MutableList<LineFragment>) {
        /** The parts' text from left to right, without whitespace or ideographic spaces. */
        fun markerText(): String =
            parts.sortedBy { it.rect.left }
                .joinToString("") { it.text }
                .filterNot { it.isWhitespace() || it == '\u3000' }

        /**
         * The extent of the parts that are not drop caps; the whole band when there are no caps
         * or nothing else.
         */
        fun body(caps: Set<LineFragment>): RectF {
            // Returning the same rect object, not a copy, is what lets capAndLine tell by identity
            // that there is no separate body.
            if (caps.isEmpty()) return rect
            val body = parts.filterNot { it in caps }.map { it.rect }
            return body.reduceOrNull(PageLineGeometry::union) ?: rect
        }

        /** Whether the band holds nothing but a drop cap. */
        fun isDropCapOnly(caps: Set<LineFragment>): Boolean = parts.size == 1 && caps.contains(parts[0])

        /**
         * The extent of the band's text: the body's vertical extent, widened to take in its drop
         * cap. The whole band when there is no cap or the cap stands off the body.
         */
        fun textRect(caps: Set<LineFragment>): RectF = capAndLine(caps)?.let { (cap, line) ->
            if (standsOff(cap, line)) {
                rect
            } else {
                // The arguments are left, top, right, bottom. The body's top and bottom are kept
                // and only the width grows to take in the cap.
                RectF(minOf(cap.rect.left, line.left), line.top, maxOf(cap.rect.right, line.right), line.bottom)
            }
        } ?: rect

        /** The band's drop cap when its middle lies outside the body's vertical extent. */
        fun tallCap(caps: Set<LineFragment>): LineFragment? = capAndLine(caps)?.let { (cap, line) ->
            cap.takeIf { standsOff(it, line) }
        }

        private fun capAndLine(caps: Set<LineFragment>): Pair<LineFragment, RectF>? {
            val cap = parts.firstOrNull { it in caps } ?: return null
            val line = body(caps)
            // The identity check catches both cases where body falls back to rect: no caps at all,
            // or a band made only of caps.
            return if (line === rect) null else cap to line
        }

        private fun standsOff(cap: LineFragment, line: RectF): Boolean {
            val capMid = (cap.rect.top + cap.rect.bottom) / 2
            // The cap stands off when its middle is below the body's bottom or above its top,
            // since y grows upward.
            return capMid < line.bottom || capMid > line.top
        }

        fun add(piece: LineFragment) {
            rect = PageLineGeometry.union(rect, piece.rect)
            size = maxOf(size, piece.size)
            parts += piece
        }
    }

    companion object {
        /** A row marker: chapter and section marks, numbers, numerals, letters, bullets, brackets. */
        private val ROW_MARKER = Regex("\u7b2c[0-9\uff10-\uff19\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]{1,3}[\u7bc0\u8282\u7ae0\u90e8\u7de8\u7f16\u7bc7\u5377]|[0-9\uff10-\uff19]{1,2}(?:[.\uff0e][0-9\uff10-\uff19]{1,2}){0,3}[.\uff0e]?|[\u2460-\u2473\u3251-\u325f]|[ivxIVX]{1,4}[).\uff0e]|[a-zA-Z][).\uff0e]|[\uff08(][0-9\uff10-\uff19a-zA-Z]{1,2}[)\uff09]|[\u30fb\u2022\u25cf\u25cb\u25c6\u25a0\u25a1\u25c7\u25aa\u25ab\\-\u2013\u2014]|\u3010[^\u3011]{1,8}\u3011|[\u56f3\u8868\u5199\u771f]")

        /** A leader of at least four dots at the end of a text. */
        private val TOC_LEADER_END = Regex("(?:[.\uff0e\u2026\u30fb][\\t\\n\\f\\r\\p{Z}]?){4,}[\\t\\n\\f\\r\\p{Z}]*\$")

        /** A figure, table or scheme label. */
        private val FLOAT_LABEL = Regex("(?:\u9644|\u7eed|\u7e8c)?[\u56fe\u5716\u56f3\u8868](?:[0-9\uff10-\uff19]{1,3}(?:[-\uff0d\u2010\u2011\u2012\u2013\u2014\u2212.\uff0e][0-9\uff10-\uff19]{1,2})?|[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]{1,3})[.\uff0e:\uff1a|\uff5c]?|(?:Figure|FIGURE|Fig\\.?|FIG\\.?|Table|TABLE|Tab\\.|Scheme|SCHEME)(?:[A-Z]?[0-9]{1,3}|[IVXLC]{1,6})[.:|]?")

        private val PAGE_NUMBER = Regex("[0-9\uff10-\uff19]{1,4}")

        private const val FLOAT_LABEL_GAP_EM = 3f

        /** Largest gap between words of one line, in ems. */
        private const val WORD_GAP_EM = 1.05f

        /** Largest gap between a row marker and the text it leads, in ems. */
        private const val ROW_MARKER_GAP_EM = 5f

        private const val TOC_PAGE_NUMBER_GAP_EM = 8f

        /** Size measured only up to this many multiples of the page's typical size. */
        private const val EM_MAX_PAGE_SIZES = 2f

        /** Smallest width at which a very flat rect still counts as text. */
        private const val HAIRLINE_MIN_WIDTH = 2f

        /** Largest vertical gap between consecutive fragments of one sideways line, in ems. */
        private const val SIDEWAYS_GAP_EM = 1.05f

        /** Largest horizontal drift between consecutive fragments of one sideways line, in ems. */
        private const val SIDEWAYS_DRIFT_EM = .5f

        /** Largest gap between fragments that sit beside each other, in ems. */
        private const val BESIDE_MAX_GAP_EM = 1f

        /** Largest overlap, in ems, still taken as kerning between fragments beside each other. */
        const val BESIDE_KERN_OVERLAP_EM = .25f

        /** Share of the lower fragment's height that fragments beside each other must overlap. */
        private const val BESIDE_LEVEL_SHARE = .25f

        /** Fragments at or below this size are treated as scripts or markers. */
        private fun scriptLimit(pageSize: Float): Float = pageSize * 0.75f

        /** Whether a rect is enough like text to carry a reading line, judged from its extent. */
        fun isTextRect(rect: RectF): Boolean = isTextRect(rect.right - rect.left, rect.top - rect.bottom)

        /**
         * Whether an extent is enough like text to carry a reading line: wide enough, tall
         * enough or flat but wide, and not a vertical run.
         */
        fun isTextRect(width: Float, height: Float): Boolean =
            width > 0.5f && (
                height > 0.5f ||
                    (height > 0f && width >= HAIRLINE_MIN_WIDTH)
                ) &&
                !MarginStamps.isVerticalRun(width, height)
    }
}
