package com.bradania.zotero.pdf.ocr

import com.bradania.zotero.reading.DocumentStructureEstimator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import com.bradania.mendeley.reading.CaptionLabel

/**
 * Finds figure and table captions in an OCR text layer and estimates the
 * region of the float each one labels.
 */
object OcrFigureCaptions {
    /** Default padding around a located region, in page units. */
    const val CROP_PADDING: Double = 4.0

    /** Id stem for recognized captions. */
    const val BLOCK_ID_PREFIX: String = "ocr-caption-"

    /**
     * One caption as reported to callers. The id holds the 1-based page and the 1-based position
     * within that page, so ids stay the same across runs only while a page's caption order stays
     * the same.
     */
    data class Recognized(
        val id: String,
        val text: String,
        val kind: CaptionLabel,
        val pageIndex: Int,
        val lineRects: List<OcrRect>,
        val region: OcrRect?,
    )

    /**
     * Captions recognized on the pages [geometry] covers, in page order and in
     * reading order within each page.
     */
    fun found(
        layer: OcrTextLayer,
        geometry: Map<Int, PageGeometry>,
        pad: Double = CROP_PADDING,
    ): Found {
        val captions = ArrayList<Recognized>()
        for (page in layer.pages) {
            val geo = geometry[page.pageIndex] ?: continue
            // Regions are located only on upright pages. On a rotated page the captions still come
            // back, but each has a null region.
            val pageCaptions = captions(
                lines = page.lines,
                pageBox = geo.box,
                locateRegions = DisplayFrame.normalizedRotation(geo.rotation) == 0,
                pad = pad,
            )
            // The ordinal counts this page's captions after sorting, so the second caption on page
            // index 2 gets the id ending "3-2".
            for ((ordinal, caption) in pageCaptions.withIndex()) {
                captions += Recognized(
                    id = "$BLOCK_ID_PREFIX${page.pageIndex + 1}-${ordinal + 1}",
                    text = caption.text,
                    kind = caption.kind,
                    pageIndex = page.pageIndex,
                    lineRects = caption.lineRects,
                    region = caption.region,
                )
            }
        }
        return Found(captions)
    }

    /**
     * EMPTY is shared, so callers can compare against it without allocating a new result.
     */
    data class Found(val captions: List<Recognized>) {
        companion object {
            val EMPTY: Found = Found(emptyList())
        }
    }

    /** Page box and rotation of one page. */
    data class PageGeometry(val box: OcrRect, val rotation: Int) {
        companion object {
            /** The axis-aligned box around [frame] and its rotation in quarter turns. */
            fun of(frame: DisplayFrame): PageGeometry {
                // The frame is treated as a parallelogram, so the fourth corner is TR + BL − TL.
                // For example, TL(0,0), TR(100,0) and BL(0,200) give BR(100,200).
                val bottomRightX = frame.topRightX + frame.bottomLeftX - frame.topLeftX
                val bottomRightY = frame.topRightY + frame.bottomLeftY - frame.topLeftY
                val xs = doubleArrayOf(frame.topLeftX, frame.topRightX, frame.bottomLeftX, bottomRightX)
                val ys = doubleArrayOf(frame.topLeftY, frame.topRightY, frame.bottomLeftY, bottomRightY)
                val box = OcrRect(xs.min(), ys.min(), xs.max(), ys.max())
                // Rotation is read from the top edge's direction and snapped to the nearest
                // quarter turn. (dx=100, dy=0) gives 0, (0,100) gives 90, (−100,0) gives 180 and
                // (0,−100) gives 270. When |dx| equals |dy|, the horizontal reading wins.
                val dx = frame.topRightX - frame.topLeftX
                val dy = frame.topRightY - frame.topLeftY
                val rotation = if (abs(dx) >= abs(dy)) {
                    if (dx >= 0.0) 0 else 180
                } else if (dy >= 0.0) {
                    90
                } else {
                    270
                }
                return PageGeometry(box, rotation)
            }
        }
    }

    /**
     * One caption with the text merged from its wrapped lines, the lines
     * themselves, and the estimated region of its float.
     */
    data class Caption(
        val text: String,
        val kind: CaptionLabel,
        val lineIndices: List<Int>,
        val lineRects: List<OcrRect>,
        val region: OcrRect?,
    )

    /** Captions found for one layer, with the page geometry they were found with. */
    private class Memo(
        val layer: OcrTextLayer,
        val found: Found,
        val geometry: Map<Int, PageGeometry>,
        val documentSize: Long,
    )

    /**
     * Guards only the memo map. Lookups and writes lock separately, and geometry is fetched in
     * between without holding the lock.
     */
    private val lock = Any()
    private val memo = HashMap<String, Memo>()

    /** Entries kept before the memo is cleared; bounded rather than LRU. */
    private const val MEMO_LIMIT = 4

    /**
     * [found] for the layer's pages, memoized per [key] until the layer or
     * [documentSize] changes. [geometry] is asked only for pages whose
     * geometry is not already known for the same document size.
     */
    suspend fun load(
        key: String,
        layer: OcrTextLayer?,
        documentSize: Long,
        geometry: suspend (Int) -> PageGeometry?,
    ): Found {
        if (layer == null || layer.pages.isEmpty()) return Found.EMPTY
        // The memo is read under the lock, but the work below runs outside it. Two concurrent
        // loads for one key can both compute, and the later write replaces the earlier one.
        val previous = synchronized(lock) { memo[key] }
        // A hit needs an equal layer and the same document size. Only a size match lets cached
        // geometry be reused.
        if (previous != null && previous.layer == layer && previous.documentSize == documentSize) {
            return previous.found
        }
        // Reuse geometry memoized for the same document, then ask only for missing pages.
        val base = previous?.takeIf { it.documentSize == documentSize }?.geometry.orEmpty()
        // Copied so that the memoized map of an earlier entry is never mutated.
        val resolved = HashMap(base)
        for (page in layer.pages) {
            if (page.pageIndex in resolved) continue
            // Pages whose geometry is unavailable are left out of the map, and found() then skips
            // them. They are asked for again on the next miss, because they were never stored.
            val geo = geometry(page.pageIndex) ?: continue
            resolved[page.pageIndex] = geo
        }
        val captions = found(layer, resolved)
        synchronized(lock) {
            // The memo is cleared only when a new key would exceed the limit. Replacing an
            // existing key never evicts the others.
            if (memo[key] == null && memo.size >= MEMO_LIMIT) memo.clear()
            memo[key] = Memo(layer, captions, resolved, documentSize)
        }
        return captions
    }

    fun cached(key: String): Found? = synchronized(lock) { memo[key]?.found }

    /** Clears the memo. */
    fun resetForTesting() = synchronized(lock) { memo.clear() }

    /**
     * Interleaves [recognized] captions into [astCaptions] by page, dropping
     * recognized ones whose page and caption key an AST caption already has.
     * Recognized captions keep their order and go before the first AST caption
     * on a later page. [page] and [text] adapt whichever caption type the host
     * uses.
     */
    fun <T> merged(
        astCaptions: List<T>,
        recognized: List<T>,
        page: (T) -> Int?,
        text: (T) -> String?,
    ): List<T> {
        // With nothing recognized, the AST list is returned as is, not as a copy.
        if (recognized.isEmpty()) return astCaptions
        val taken = HashSet<String>()
        for (caption in astCaptions) taken += mergedPageKey(page, text, caption) ?: continue
        // A recognized caption is dropped only when it has a key and that key is taken. Ones with
        // no page, text or caption key always survive.
        val pending = ArrayDeque(recognized.filter { mergedPageKey(page, text, it)?.let(taken::contains) != true })
        val out = ArrayList<T>(astCaptions.size + pending.size)
        for (caption in astCaptions) {
            val captionPage = page(caption)
            // An AST caption without a page flushes nothing. Pending captions stay queued for the
            // next paged AST caption or the end.
            if (captionPage != null) {
                while (pending.isNotEmpty()) {
                    // A recognized caption without a page waits until the end.
                    val mine = page(pending.first()) ?: Int.MAX_VALUE
                    // Recognized captions on the same page as the AST caption go after it. Only
                    // strictly earlier pages are emitted first.
                    if (mine >= captionPage) break
                    out += pending.removeFirst()
                }
            }
            out += caption
        }
        out += pending
        return out
    }

    /**
     * The key is "page:captionKey", for example "3:" followed by the key CaptionLabel derives. Any
     * missing part gives null, which never matches.
     */
    private fun <T> mergedPageKey(page: (T) -> Int?, text: (T) -> String?, caption: T): String? {
        val pageIndex = page(caption) ?: return null
        val captionText = text(caption) ?: return null
        val key = CaptionLabel.captionKey(captionText) ?: return null
        return "$pageIndex:$key"
    }

    /** Classify [lines] as captions and estimate their regions within [pageBox]. */
    fun captions(
        lines: List<OcrLine>,
        pageBox: OcrRect,
        locateRegions: Boolean = true,
        pad: Double = CROP_PADDING,
    ): List<Caption> {
        // Line indices refer to the original list, blank lines included, so Caption.lineIndices
        // point back into the caller's lines.
        val items = lines.mapIndexedNotNull { index, line ->
            val text = line.text.trim()
            if (text.isEmpty()) {
                null
            } else {
                Item(
                    index = index,
                    text = text,
                    rect = line.rect,
                    vertical = line.vertical,
                    captionKind = if (
                        CaptionLabel.isCaption(text) && !DocumentStructureEstimator.isTOCLeaderLine(text)
                    ) {
                        CaptionLabel.fromCaptionText(text)
                    } else {
                        null
                    },
                )
            }
        }
        if (items.none { it.captionKind != null }) return emptyList()
        // A page where many lines open with a caption label is a list of
        // figures or tables rather than a page of floats.
        val labelled = items.count { it.captionKind != null }
        // For example, 5 labelled lines among 12 non-empty ones gives 5 ≥ 5 and 5 ≥ 4.8, so the
        // page yields no captions. The same 5 among 13 lines do not meet the share, so they count
        // as captions.
        if (labelled >= Tuning.CAPTION_LIST_MINIMUM && labelled >= items.size * Tuning.CAPTION_LIST_SHARE) return emptyList()

        // Vertical lines take no part in layout, grouping or crops; without
        // region location no line does.
        val layoutLines = if (locateRegions) {
            items.filter { !it.vertical }
        } else {
            emptyList()
        }
        // No upright caption: report the captions alone, without regions.
        if (layoutLines.none { it.captionKind != null }) {
            // This fallback reports every labelled item in input order, vertical ones included,
            // each as a one-line caption.
            return items.mapNotNull { item ->
                val kind = item.captionKind
                if (kind == null) {
                    null
                } else {
                    Caption(item.text, kind, listOf(item.index), listOf(item.rect), null)
                }
            }
        }
        val layout = Layout(layoutLines, pageBox)
        val consumed = HashSet<Int>()
        val chains = ArrayList<List<Item>>()
        // Higher y is treated as higher on the page throughout. Visiting from the top down lets
        // each label line claim the lines below it before a lower label can.
        for (item in layoutLines.sortedByDescending { it.rect.minY }) {
            // A label line already taken as the wrap of an earlier caption does not start a chain
            // of its own.
            if (item.captionKind == null || item.index in consumed) continue
            val chain = arrayListOf(item)
            consumed += item.index
            val column = layout.column(item.rect)
            while (chain.size < Tuning.MAX_CAPTION_LINES) {
                val next = wrappedLine(chain.last(), item, column, layoutLines, consumed) ?: break
                chain += next
                consumed += next.index
            }
            chains += chain
        }

        val found = ArrayList<Placed>()
        for (chain in chains) {
            val first = chain.first()
            val kind = first.captionKind ?: continue
            val span = span(first, chains, layout)
            val chainIndices = chain.mapTo(HashSet<Int>(chain.size)) { it.index }
            val neighbours = layoutLines.filter { it.index !in chainIndices && overlaps(it.rect, span) }
            val caption = chain.drop(1).fold(first.rect) { acc, line -> union(acc, line.rect) }
            val region = region(caption, kind, span, neighbours, layout, pad)
            found += Placed(
                caption = Caption(OcrTextLayer.joinLines(chain.map(Item::text)), kind, chain.map { it.index }, chain.map { it.rect }, region),
                rank = if (layout.gutter != null && first.rect.minX >= layout.gutter - layout.slop) 1 else 0,
                top = first.rect.maxY,
                left = first.rect.minX,
            )
        }

        // Stable insertion sort: the comparator is not transitive (tops within
        // half a body line count as one row).
        val sameRow = layout.bodyHeight / 2
        // Rows are compared by top edge within half a body line. For example, with bodyHeight 12,
        // tops of 500 and 495 share a row and are ordered left to right.
        return found.insertionSorted { a, b ->
            if (a.rank != b.rank) {
                a.rank < b.rank
            } else if (abs(a.top - b.top) > sameRow) {
                a.top > b.top
            } else {
                a.left < b.left
            }
        }.map { it.caption }
    }

    /** Inserts each item before every earlier one it goes [before]. */
    private fun <T> List<T>.insertionSorted(before: (T, T) -> Boolean): List<T> {
        // Each item moves back past every earlier item it should precede. Equal items keep their
        // input order.
        val out = ArrayList<T>(size)
        for (item in this) {
            var at = out.size
            while (at > 0 && before(item, out[at - 1])) at--
            out.add(at, item)
        }
        return out
    }

    /** A caption with the keys it is ordered by: column rank, top and left edge. */
    private class Placed(val caption: Caption, val rank: Int, val top: Double, val left: Double)

    /**
     * The horizontal extent [first]'s float may use: its column, narrowed
     * halfway towards other captions in the same column that share its row.
     */
    private fun span(first: Item, chains: List<List<Item>>, layout: Layout): Span {
        val column = layout.column(first.rect)
        var lo = column.lo
        var hi = column.hi
        for (other in chains.map { it.first() }) {
            if (other.index == first.index || layout.column(other.rect) != column) continue
            // Only captions overlapping by at least half the shorter height count as the same row.
            if (verticalOverlap(other.rect, first.rect) < 0.5 * min(other.rect.height, first.rect.height)) continue
            val ocx = (other.rect.minX + other.rect.maxX) / 2
            val fcx = (first.rect.minX + first.rect.maxX) / 2
            // The boundary is halfway across the gap. For example, first spanning x 300–400 and
            // another spanning 100–200 on its left gives lo = 250.
            if (ocx < fcx) lo = max(lo, (other.rect.maxX + first.rect.minX) / 2) else hi = min(hi, (first.rect.maxX + other.rect.minX) / 2)
        }
        /**
         * If the narrowing leaves no width, the whole column is used.
         */
        return if (hi > lo) Span(lo, hi) else column
    }

    data class Span(val lo: Double, val hi: Double) {
        val width: Double get() = hi - lo
    }

    /**
     * The line [last]'s caption wraps onto, when one exists: the nearest
     * unconsumed line below it in [column], alone on its row and close enough.
     */
    private fun wrappedLine(
        last: Item,
        first: Item,
        column: Span,
        candidates: List<Item>,
        consumed: Set<Int>,
    ): Item? {
        // A candidate must have its vertical centre below the last line's bottom and must overlap
        // the column by half the narrower width.
        val below = candidates.filter { candidate ->
            candidate.index !in consumed &&
                overlaps(candidate.rect, column) &&
                (candidate.rect.minY + candidate.rect.maxY) / 2 < last.rect.minY
        }
        val next = below.maxByOrNull { it.rect.maxY } ?: return null
        // For example, a last line 10 high allows a gap of at most 6 to the next line.
        if (last.rect.minY - next.rect.maxY > last.rect.height * Tuning.CAPTION_WRAP_GAP_RATIO) return null
        val coRows = below.filter { verticalOverlap(it.rect, next.rect) >= 0.5 * min(it.rect.height, next.rect.height) }
        // A second line on the same row means the row is laid out in columns or cells, so the
        // caption does not wrap onto it.
        if (coRows.size != 1) return null
        val nextKind = next.captionKind
        if (nextKind != null) {
            // A labelled line continues the caption only when its kind matches and it names the
            // same float, such as a subpart of it.
            return next.takeIf { nextKind == first.captionKind && sameFloat(first.text, it.text) }
        }
        // A caption wraps only from a line that fills the column, onto a line
        // no much taller and not sparse.
        val columnWidth = column.width
        val reachesWidth = last.rect.width >= columnWidth * Tuning.CAPTION_WRAP_WIDTH_RATIO
        val alike = next.rect.height <= last.rect.height * 1.3
        return next.takeIf { reachesWidth && alike && !isSparse(it) }
    }

    /** Whether two caption labels name the same float, or one extends the other's key with '-' or '.'. */
    private fun sameFloat(first: String, next: String): Boolean {
        val a = CaptionLabel.captionKey(first) ?: return false
        val b = CaptionLabel.captionKey(next) ?: return false
        if (a == b) return true
        // The shorter key is the parent. "2" and "2-1" or "2.1" match, but "2" and "21" do not.
        val (filing, child) = if (a.length < b.length) a to b else b to a
        return child.startsWith("$filing-") || child.startsWith("$filing.")
    }

    /**
     * The extent of the float whose caption is [caption], walked first on the
     * side its kind puts the body and then, at a higher floor, on the other.
     * Null when neither side yields a plausible crop.
     */
    private fun region(
        caption: OcrRect,
        kind: CaptionLabel,
        span: Span,
        neighbours: List<Item>,
        layout: Layout,
        pad: Double,
    ): OcrRect? {
        val midHeight = layout.bodyHeight
        // For example, with bodyHeight 10 the minimum is max(20, 24) = 24, and the fallback
        // minimum is max(50, 60) = 60.
        val minimum = max(midHeight * Tuning.MIN_FIGURE_HEIGHT_RATIO, Tuning.MIN_FIGURE_HEIGHT)
        // Floor for the walk on the opposite side, used when the usual side yields nothing.
        val fallbackMinimum = max(midHeight * Tuning.MIN_FALLBACK_HEIGHT_RATIO, Tuning.MIN_FALLBACK_HEIGHT)
        // Kinds whose body is below the caption are walked in table mode, and the others in figure
        // mode.
        val mode = if (kind.bodyIsBelowCaption) Mode.TABLE else Mode.FIGURE
        val abovePage = !kind.bodyIsBelowCaption

        val box = walk(mode, caption, abovePage, span, neighbours, layout, minimum, pad)
            ?: walk(mode, caption, !abovePage, span, neighbours, layout, fallbackMinimum, pad)
            ?: return null
        val clipped = intersection(box, layout.box) ?: return null
        // Regions of 1 unit or less, and ones covering 90 % or more of the page height, are
        // discarded.
        return clipped.takeIf { it.width > 1 && it.height > 1 && it.height < layout.box.height * Tuning.WHOLE_PAGE_RATIO }
    }

    /** Page furniture at either edge: never float content, never a boundary. */
    private fun isMargin(row: Row, layout: Layout): Boolean {
        // For example, on a page 800 high the band is 48 units at top and bottom.
        val band = layout.box.height * Tuning.MARGIN_BAND_RATIO
        return row.rect.minY >= layout.box.maxY - band ||
            row.rect.maxY <= layout.box.minY + band
    }

    /** How a walk decides where the float ends: figures at their first boundary, tables after their last row. */
    private enum class Mode { FIGURE, TABLE }

    /** Items sharing a row, and the box around them. */
    private class Row(val items: MutableList<Item>, var rect: OcrRect)

    /**
     * Rows of [items] on the [upward] side of [caption], nearest first,
     * merging items that overlap vertically — a figure's words beside one
     * another are one row, not several.
     */
    private fun landmark(items: List<Item>, caption: OcrRect, upward: Boolean): List<Row> =
        items
            .filter { item ->
                val center = (item.rect.minY + item.rect.maxY) / 2
                // Side is judged by centre, so a line straddling the caption edge lands on
                // whichever side holds its centre.
                if (upward) center > caption.maxY else center < caption.minY
            }
            .run { if (upward) sortedBy { it.rect.minY } else sortedByDescending { it.rect.maxY } }
            .fold(ArrayList<Row>()) { acc, item ->
                val last = acc.lastOrNull()
                // Rows are merged against the growing row box, so a chain of slightly offset items
                // can build one tall row.
                if (last != null && verticalOverlap(last.rect, item.rect) >= 0.5 * min(last.rect.height, item.rect.height)) {
                    last.items += item
                    last.rect = union(last.rect, item.rect)
                } else {
                    acc += Row(arrayListOf(item), item.rect)
                }
                acc
            }

    /** Typeset as running text: a line filling most of the text column at body height. */
    fun isProseLike(item: Item, columnWidth: Double, bodyHeight: Double): Boolean {
        if (item.rect.width < columnWidth * Tuning.PROSE_WIDTH_RATIO) return false
        // The height ratio is taken against a body height of at least 1, which avoids dividing by
        // very small values.
        val height = item.rect.height / max(bodyHeight, 1.0)
        if (height < Tuning.PROSE_HEIGHT_MIN || height > Tuning.PROSE_HEIGHT_MAX) return false
        // A wide, short row of characters set far apart is not prose.
        return !isSparse(item)
    }

    /**
     * Whether [item]'s characters sit far apart, measured as box width per
     * character in line heights. Lines mostly in CJK script measure against a
     * looser limit.
     */
    fun isSparse(item: Item): Boolean {
        val text = item.text
        var total = 0
        var visible = 0
        var wide = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            total++
            if (!isWhitespace(codePoint)) {
                visible++
                if (OcrTextLayer.isCJK(codePoint)) wide++
            }
            index += Character.charCount(codePoint)
        }
        // Lines with no visible characters or no height always count as sparse.
        if (visible == 0 || item.rect.height <= 0.0) return true
        // Width is divided by all code points, spaces included. For example, a box 200 wide
        // holding 20 code points at height 10 gives 1.0, which is not above the Latin limit.
        val advance = item.rect.width / total / item.rect.height
        // CJK counts as dominant when it makes up at least half of the visible characters.
        val limit = if (wide * 2 >= visible) Tuning.SPARSE_ADVANCE_CJK else Tuning.SPARSE_ADVANCE_LATIN
        return advance > limit
    }

    private fun isWhitespace(codePoint: Int): Boolean = Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)

    /** Whether [rect] covers at least half of the narrower of itself and [span]. */
    private fun overlaps(rect: OcrRect, span: Span): Boolean {
        val overlap = min(rect.maxX, span.hi) - max(rect.minX, span.lo)
        if (overlap <= 0.0) return false
        // For example, a rect 40 wide inside a span 300 wide must overlap it by at least 20.
        return overlap >= 0.5 * min(rect.width, span.width)
    }

    private fun verticalOverlap(a: OcrRect, b: OcrRect): Double =
        max(0.0, min(a.maxY, b.maxY) - max(a.minY, b.minY))

    private fun union(a: OcrRect, b: OcrRect): OcrRect =
        OcrRect(min(a.minX, b.minX), min(a.minY, b.minY), max(a.maxX, b.maxX), max(a.maxY, b.maxY))

    private fun intersection(a: OcrRect, b: OcrRect): OcrRect? {
        val minX = max(a.minX, b.minX)
        val minY = max(a.minY, b.minY)
        val maxX = min(a.maxX, b.maxX)
        val maxY = min(a.maxY, b.maxY)
        // Touching boxes give a zero-size rect, not null.
        return if (maxX < minX || maxY < minY) null else OcrRect(minX, minY, maxX, maxY)
    }

    /**
     * Walks from the caption on the [upward] side to where its float ends:
     * another caption, page furniture at the edges, or prose beginning the
     * text. Returns null when the crop would be shorter than [minimum].
     */
    private fun walk(
        mode: Mode,
        caption: OcrRect,
        upward: Boolean,
        span: Span,
        neighbours: List<Item>,
        layout: Layout,
        minimum: Double,
        pad: Double,
    ): OcrRect? {
        val bodyHeight = layout.bodyHeight
        val columnWidth = span.width
        // The prose width is the widest neighbour, clamped between half the span and the full
        // span.
        val textWidth = min(columnWidth, max(neighbours.maxOfOrNull { it.rect.width } ?: 0.0, columnWidth * 0.5))
        val textLeft = neighbours.filter { isProseLike(it, textWidth, bodyHeight) }
            .minOfOrNull { it.rect.minX }
        val landmarks = landmark(neighbours, caption, upward)
        // "Near" means the edge facing the caption: the bottom edge when walking upward and the
        // top edge when walking downward.
        fun walkEdge(row: Row, near: Boolean): Double = if (upward == near) row.rect.minY else row.rect.maxY
        fun walkBounds(row: Row): Boolean = row.items.any { it.captionKind != null } || isMargin(row, layout)
        fun walkProseLike(row: Row): Boolean =
            row.items.size == 1 && isProseLike(row.items[0], textWidth, bodyHeight)

        /**
         * Whether the row at [offset] is running text: a prose-like row or,
         * walking upward, a single line at the text's left edge and body
         * height whose next row closely beyond it is prose-like (a
         * paragraph's last line).
         */
        fun walkProse(offset: Int): Boolean {
            if (walkProseLike(landmarks[offset])) return true
            if (!upward || offset + 1 >= landmarks.size || textLeft == null) return false
            val fragment = landmarks[offset]
            if (fragment.items.size != 1) return false
            val above = landmarks[offset + 1]
            return walkProseLike(above) &&
                above.rect.minY - fragment.rect.maxY < bodyHeight * Tuning.TABLE_END_GAP_RATIO &&
                abs(fragment.items[0].rect.minX - textLeft) <= bodyHeight &&
                fragment.items[0].rect.height / max(bodyHeight, 1.0) >= Tuning.PROSE_HEIGHT_MIN &&
                fragment.items[0].rect.height / max(bodyHeight, 1.0) <= Tuning.PROSE_HEIGHT_MAX &&
                !isSparse(fragment.items[0])
        }

        val captionNear = if (upward) caption.maxY else caption.minY
        // The crop starts pad units away from the caption, on the far side of it, so the caption
        // text itself is excluded.
        val nearEdge = captionNear + if (upward) pad else -pad

        val farEdge: Double = when (mode) {
            Mode.FIGURE -> {
                // A figure ends near the page edge or at the first row that is
                // a caption, page furniture or prose.
                var reached = if (upward) layout.box.maxY - layout.box.height * Tuning.PAGE_EDGE_RATIO else layout.box.minY + layout.box.height * Tuning.PAGE_EDGE_RATIO
                for (offset in landmarks.indices) {
                    if (walkBounds(landmarks[offset]) || walkProse(offset)) {
                        reached = walkEdge(landmarks[offset], near = true)
                        break
                    }
                }
                // The pad is taken inside the boundary, so the crop stops short of the boundary
                // row.
                reached + if (upward) -pad else pad
            }
            Mode.TABLE -> {
                // A table extends over its rows until a boundary, a wide gap
                // or running text.
                var reached: Double? = null
                var previous = captionNear
                for (offset in landmarks.indices) {
                    val row = landmarks[offset]
                    // A caption or margin row ends the table before that row is taken. If it is
                    // the first row, the walk gives null.
                    if (walkBounds(row)) break
                    val gap = if (upward) row.rect.minY - previous else previous - row.rect.maxY
                    // Large gaps end a table only after at least one row is taken, so the first
                    // row may sit any distance from the caption.
                    if (reached != null && gap > bodyHeight * Tuning.TABLE_BREAK_GAP_RATIO) break
                    if (walkProse(offset)) {
                        // Prose set apart by a gap, or followed closely by more
                        // prose, is running text and ends the table; a lone
                        // prose row set tight is taken as a cell.
                        if (gap >= bodyHeight * Tuning.TABLE_END_GAP_RATIO) break
                        if (
                            offset + 1 < landmarks.size &&
                            walkProse(offset + 1)
                        ) {
                            val above = landmarks[offset + 1]
                            val aboveGap = if (upward) above.rect.minY - row.rect.maxY else row.rect.minY - above.rect.maxY
                            if (aboveGap < bodyHeight * Tuning.TABLE_END_GAP_RATIO) break
                        }
                    }
                    // The far edge of each accepted row becomes the table's end so far and the
                    // base for the next gap.
                    reached = walkEdge(row, near = false)
                    previous = reached
                }
                // A quarter of a body line of slack beyond the last row.
                val slack = bodyHeight * 0.25
                val end = reached ?: return null
                end + if (upward) slack else -slack
            }
        }

        val top = min(nearEdge, farEdge)
        val bottom = max(nearEdge, farEdge)
        // A far edge that does not lie beyond the near edge, or a crop shorter than minimum, gives
        // null. Only then is the other side tried.
        if ((if (upward) farEdge <= nearEdge else farEdge >= nearEdge) || bottom - top < minimum) return null
        return OcrRect(span.lo, top, span.hi, bottom)
    }

    /** One non-empty OCR line, with the caption kind its text opens with, if any. */
    class Item(val index: Int, val text: String, val rect: OcrRect, val vertical: Boolean, val captionKind: CaptionLabel?)

    /**
     * Column structure of one page: the gutter between two columns, if any,
     * the height of body lines, and the text's horizontal extent.
     */
    class Layout(items: List<Item>, val box: OcrRect) {
        val bodyHeight: Double
        val left: Double
        val right: Double
        val gutter: Double?

        init {
            // With no items, the extent falls back to the page box.
            val textLeft = items.minOfOrNull { it.rect.minX } ?: box.minX
            val textRight = items.maxOfOrNull { it.rect.maxX } ?: box.maxX
            val textWidth = max(1.0, textRight - textLeft)
            // Body height is the median height of lines at least a quarter of
            // the text width; all lines count only when there are none.
            val fullWidth = items.filter { it.rect.width >= textWidth * 0.25 }.map { it.rect.height }.sorted()
            val heights = items.map { it.rect.height }.sorted()
            val pool = fullWidth.takeIf { it.isNotEmpty() } ?: heights
            // The median is the upper middle for even counts. It is floored at 4, and set to 12
            // when there are no lines at all.
            bodyHeight = max(4.0, pool.getOrNull(pool.size / 2) ?: 12.0)
            // The text extent reaches at least to a tenth of the page width
            // in from either side of the box.
            left = min(textLeft, box.minX + box.width * Tuning.SIDE_MARGIN_RATIO)
            right = max(textRight, box.maxX - box.width * Tuning.SIDE_MARGIN_RATIO)
            gutter = gutter(items, textLeft, textRight)
        }

        /**
         * The slop is 2 % of the text extent, which lets lines slightly overhang the gutter and
         * still sit in one column.
         */
        val slop: Double get() = (right - left) * 0.02

        fun column(rect: OcrRect): Span {
            val split = gutter
            return when {
                split == null -> Span(left, right)
                rect.maxX <= split + slop -> Span(left, split)
                // A line crossing the gutter by more than the slop gets the full text width.
                rect.minX >= split - slop -> Span(split, right)
                else -> Span(left, right)
            }
        }

        companion object {
            /**
             * The seam between two columns: the x in the middle band of the
             * text crossed by the fewest wide lines, best balanced between
             * column lines on either side, provided at least three column
             * lines lie on each side and crossings number at most half of
             * them. Null for single-column text.
             */
            fun gutter(items: List<Item>, left: Double, right: Double): Double? {
                val textWidth = right - left
                // Text 120 units wide or less is always single-column.
                if (textWidth <= 120) return null
                val wide = items.filter { it.rect.width >= textWidth * 0.25 }
                // Column lines are wide lines no wider than six tenths of the
                // text; wider ones only count as crossing a seam.
                val prose = wide.filter { it.rect.width <= textWidth * 0.6 }
                var bestX = 0.0
                var bestCrossing = 0
                var bestBalance = 0
                var found = false
                var x = left + textWidth * 0.35
                // About 19 positions are tried, 1/60 of the text width apart, across the middle 30
                // % of the text. The first best position found wins ties.
                while (x <= left + textWidth * 0.65) {
                    val onLeft = prose.count { it.rect.maxX <= x + 1 }
                    val onRight = prose.count { it.rect.minX >= x - 1 }
                    val crossing = wide.count { it.rect.minX < x - 1 && it.rect.maxX > x + 1 }
                    val balance = min(onLeft, onRight)
                    if (!found || crossing < bestCrossing || crossing == bestCrossing && balance > bestBalance) {
                        bestX = x
                        bestCrossing = crossing
                        bestBalance = balance
                        found = true
                    }
                    x += textWidth / 60
                }
                if (!found) return null
                val leftLines = prose.filter { it.rect.maxX <= bestX + 1 }
                val rightLines = prose.filter { it.rect.minX >= bestX - 1 }
                if (leftLines.size < 3 || rightLines.size < 3 ||
                    bestCrossing > (leftLines.size + rightLines.size) * 0.5
                ) {
                    return null
                }
                val leftEdge = leftLines.maxOfOrNull { it.rect.maxX } ?: bestX
                val rightEdge = rightLines.minOfOrNull { it.rect.minX } ?: bestX
                // The seam is the midpoint between the left column's right edge and the right
                // column's left edge. If the columns overlap, the scan position is used.
                return if (rightEdge > leftEdge) (leftEdge + rightEdge) / 2 else bestX
            }
        }
    }

    object Tuning {
        /**
         * Share of the page width the text extent reaches in from each side,
         * and share of the page height at top and bottom whose rows are page
         * furniture.
         */
        const val SIDE_MARGIN_RATIO: Double = 0.10
        const val MARGIN_BAND_RATIO: Double = 0.06

        // A figure walk stops this share of the page height short of the page edge.
        const val PAGE_EDGE_RATIO: Double = 0.04

        // Prose spans at least this share of the text width, at this range of
        // body-line heights.
        const val PROSE_WIDTH_RATIO: Double = 0.6
        const val PROSE_HEIGHT_MIN: Double = 0.55
        const val PROSE_HEIGHT_MAX: Double = 1.7

        /**
         * Box width per character, in line heights, past which a line is
         * sparse rather than prose; lines mostly in CJK script get their own,
         * looser limit.
         */
        const val SPARSE_ADVANCE_LATIN: Double = 1.0
        const val SPARSE_ADVANCE_CJK: Double = 1.7

        // Largest gap to a wrapped caption line, in line heights, and the
        // share of the column width a line must fill to wrap.
        const val CAPTION_WRAP_GAP_RATIO: Double = 0.6
        const val CAPTION_WRAP_WIDTH_RATIO: Double = 0.75

        /** Lines a caption may span, its label line included. */
        const val MAX_CAPTION_LINES: Int = 4

        // Gap, in body-line heights, that sets prose apart from a table.
        const val TABLE_END_GAP_RATIO: Double = 0.9

        /** A gap of this many body lines ends a table. */
        const val TABLE_BREAK_GAP_RATIO: Double = 3.0

        // Shortest crop worth keeping: this many body lines, and at least this height.
        const val MIN_FIGURE_HEIGHT_RATIO: Double = 2.0
        const val MIN_FIGURE_HEIGHT: Double = 24.0

        // Shortest crop accepted on the side opposite to the usual one.
        const val MIN_FALLBACK_HEIGHT_RATIO: Double = 5.0
        const val MIN_FALLBACK_HEIGHT: Double = 60.0

        // A region this share of the page height or taller is rejected.
        const val WHOLE_PAGE_RATIO: Double = 0.9

        /**
         * At least this many caption-labelled lines, making up this share of a
         * page's lines, mark a list of figures or tables; such a page yields none.
         */
        const val CAPTION_LIST_MINIMUM: Int = 5
        const val CAPTION_LIST_SHARE: Double = 0.4
    }
}
