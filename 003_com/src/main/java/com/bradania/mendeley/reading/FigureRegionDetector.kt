package com.bradania.mendeley.reading

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Locates the graphic region (chart, diagram, table, image) a figure or table caption
 * describes, on the rendered page.
 */
object FigureRegionDetector {

    /** Boxes covering at least this fraction of the page are treated as page background and dropped. */
    private const val MAX_PAGE_AREA_FRACTION = 0.85f

    /** Drawn bounds closer than this are part of the same figure. */
    private const val CLUSTER_GAP = 16f

    /** Clusters smaller than this in either dimension are discarded. */
    private const val MIN_CLUSTER_WIDTH = 40f
    private const val MIN_CLUSTER_HEIGHT = 40f

    /** Slack on the "above"/"below" test. */
    private const val DIRECTION_SLACK = 24f

    /** Largest gap between a caption and a cluster it can claim. */
    private const val MAX_CAPTION_GAP = 160f

    /** Drawn boxes at most this thick and at least this wide count as rules. */
    private const val RULE_MAX_THICKNESS = 2.5f
    private const val RULE_MIN_WIDTH = 60f

    /** How far the ends of two rules may differ for them to belong to one frame. */
    private const val RULE_ALIGN_TOLERANCE = 14f

    /** Farthest the rule nearest to a caption may sit from it. */
    private const val RULE_MAX_CAPTION_GAP = 40f

    /** A rule frame lower than this is rejected. */
    private const val MIN_FRAME_HEIGHT = 24f

    /** Boxes covering at least this fraction of the page are candidates for shrinking onto their contents. */
    private const val BACKGROUND_MIN_PAGE_AREA_FRACTION = 0.04f

    /** A candidate must enclose at least this many other boxes to be shrunk. */
    private const val BACKGROUND_MIN_ENCLOSED_COUNT = 4

    /** Slack when checking whether a leftover cluster lies inside a claimed region. */
    private const val OWNED_SLACK = 2f

    /** Cost added to the side that goes against the schemes' habit: a bias, not a verdict. */
    private const val SCHEME_SIDE_PRIOR = 12f

    /** Margin around a region that is searched for text belonging to it. */
    private const val FIGURE_TEXT_GUTTER = 24f

    /** The prose around a graphic is the body type; ink meaningfully smaller is its labels. */
    private const val FIGURE_TEXT_HEIGHT_RATIO = 0.92f

    /** A label names something, it does not discuss it — anything longer is the article. */
    private const val FIGURE_TEXT_SHORT_LINE_MAX = 8

    /** Growing the region brings text in, which can put more text within reach. */
    private const val FIGURE_TEXT_PASSES = 2

    /** A line taller than this multiple of its width is treated as vertical text. */
    private const val FIGURE_TEXT_VERTICAL_ASPECT = 2f

    /**
     * The graphics found on one page.
     *
     * @property clusters figure clusters.
     * @property rules thin horizontal rules, kept apart from the clusters.
     */
    class PageGraphics(
        val clusters: List<Box>,
        val rules: List<Box>,
    ) {
        val isEmpty: Boolean get() = clusters.isEmpty() && rules.isEmpty()
    }

    /**
     * A caption to find a graphic for.
     */
    class Caption(
        val id: String,
        val page: Int,
        val bbox: Box,
        val label: CaptionLabel,
    )

    /**
     * What [associateRegions] hands back.
     *
     * @property regions a region per matched caption id.
     * @property leftovers per page, the clusters no caption claimed and no claimed region contains.
     */
    class Association(
        val regions: Map<String, Box>,
        val leftovers: Map<Int, List<Box>>,
    )

    /** A block of text lines on the page. */
    class TextBlock(
        val lines: List<TextLine>,
    )

    /** One line of text: its box and its character count. */
    class TextLine(
        val rect: Box,
        val length: Int,
    )

    /**
     * Drops drawing that cannot be a figure, then clusters what remains. A region spanning
     * nearly the page is taken as the page background.
     */
    fun detect(rawRects: List<Box>, pageArea: Float): PageGraphics {
        /**
         * Non-finite boxes are dropped before any area arithmetic can spread NaN through unions.
         */
        val rects = rawRects.filter { it.isFinite && it.area < pageArea * MAX_PAGE_AREA_FRACTION }
        return pageGraphics(rects, pageArea)
    }

    /**
     * Clusters [rects] into figures and splits out the rules. Without [pageArea] the union
     * of all rects stands in for the page.
     */
    fun pageGraphics(rects: List<Box>, pageArea: Float? = null): PageGraphics {
        // With no rects the area is 0, and shrinkBackgroundBoxes then returns the input unchanged.
        val area = pageArea ?: rects.reduceOrNull { acc, b -> acc.union(b) }?.area ?: 0f
        val regions = shrinkBackgroundBoxes(rects, area)
        // Each raw box is paired with its possibly shrunk version. Merging uses only the raw
        // boxes, and the shrunk ones only narrow the vertical extent of the result.
        val clusters = cluster(rects.zip(regions))
            .filter { it.width >= MIN_CLUSTER_WIDTH && it.height >= MIN_CLUSTER_HEIGHT }
        val rules = rects
            .filter { it.height <= RULE_MAX_THICKNESS && it.width >= RULE_MIN_WIDTH }
            .sortedByDescending { it.width }
        return PageGraphics(clusters, rules)
    }

    /**
     * Claims a region for each caption.
     *
     * Algorithm captions first try a frame of rules. The other captions then claim the
     * nearest cluster, first on the side their body usually sits, then on the other side;
     * schemes take the nearer side, biased by their habit. Tables left over fall back to
     * a frame of rules.
     */
    fun associateRegions(
        graphics: Map<Int, PageGraphics>,
        captions: List<Caption>,
    ): Association {
        // The region framed by rules around a caption, tried below and then above it.
        fun frame(caption: Caption): Box? {
            // With no rules on the page there is nothing to frame.
            val rules = graphics[caption.page]?.rules.orEmpty()
            if (rules.isEmpty()) return null
            // Other captions on the page limit how far a frame may reach.
            val others = captions
                .filter { it.page == caption.page && it.id != caption.id }
                .map { it.bbox }
            return ruleFrame(caption.bbox, rules, others, below = true)
                ?: ruleFrame(caption.bbox, rules, others, below = false)
        }

        val pool = ClusterPool(graphics)
        val out = HashMap<String, Box>()

        var unmatched = ArrayList<Caption>()
        for (caption in captions) {
            // Only algorithm captions try rules at this point. Everything else goes on to cluster
            // claiming.
            val region = if (caption.label == CaptionLabel.ALGORITHM) frame(caption) else null
            if (region != null) {
                out[caption.id] = region
                continue
            }
            unmatched.add(caption)
        }
        // Scheme-like labels have no fixed side and are handled separately by nearness plus habit.
        val (schemes, sided) = unmatched.partition { it.label.sideFollowsThePage }
        val schemesBelow = schemeSideHabit(graphics, schemes)
        unmatched = ArrayList(sided)
        // The preferred side first for every caption, then the other side.
        for (preferred in listOf(true, false)) {
            val still = ArrayList<Caption>()
            for (caption in unmatched) {
                // On the first pass a caption looks on its body's usual side, and on the second
                // pass on the opposite side.
                val below = caption.label.bodyIsBelowCaption == preferred
                val region = pool.claim(caption.page, caption.bbox, below)
                if (region != null) {
                    out[caption.id] = extend(region, caption.bbox)
                    continue
                }
                still.add(caption)
            }
            unmatched = still
            // Schemes claim after the first pass of sided captions but before their fallback pass.
            // Sided captions therefore get first pick on their usual side, and schemes are tried
            // only once.
            if (preferred) {
                for (caption in schemes) {
                    pool.claimNearer(caption.page, caption.bbox, schemesBelow)?.let {
                        out[caption.id] = extend(it, caption.bbox)
                    }
                }
            }
        }
        // Tables that found no cluster on either side fall back to a rule frame.
        for (caption in unmatched) {
            if (caption.label == CaptionLabel.TABLE) {
                frame(caption)?.let { out[caption.id] = it }
            }
        }
        // Unclaimed clusters that lie inside a claimed region on their page are part of it.
        val owned = captions
            .mapNotNull { c -> out[c.id]?.let { c.page to it } }
            .groupBy({ it.first }, { it.second })
        val leftovers = pool.remaining()
            .mapValues { (page, clusters) ->
                clusters.filterNot { cluster ->
                    owned[page].orEmpty().any { it.inset(-OWNED_SLACK, -OWNED_SLACK).contains(cluster) }
                }
            }
            .filterValues { it.isNotEmpty() }
        return Association(out, leftovers)
    }

    /**
     * Which side the schemes' graphics usually sit on: `true` below, `false` above, or
     * `null` when the votes tie. A caption votes only when exactly one side has a cluster
     * close to it.
     */
    fun schemeSideHabit(
        graphics: Map<Int, PageGraphics>,
        schemes: List<Caption>,
    ): Boolean? {
        var below = 0
        var above = 0
        for (caption in schemes) {
            val clusters = graphics[caption.page]?.clusters.orEmpty()
            val hasBelow = clusters.any { captionGap(it, caption.bbox, below = true) != null }
            val hasAbove = clusters.any { captionGap(it, caption.bbox, below = false) != null }
            if (hasBelow && !hasAbove) below++
            if (hasAbove && !hasBelow) above++
        }
        return if (below == above) null else below > above
    }

    /**
     * Gap from [caption] to [cluster] on the requested side, in page points, or null when
     * the cluster does not overlap the caption horizontally, lies on the wrong side, or is
     * too far away.
     */
    private fun captionGap(cluster: Box, caption: Box, below: Boolean): Float? {
        if (!horizontalOverlap(cluster, caption)) return null
        val gap = if (below) {
            // Y grows upward here, so "below" means smaller y. A cluster may poke up to the slack
            // past the caption edge and still count.
            if (cluster.maxY > caption.minY + DIRECTION_SLACK) return null
            caption.minY - cluster.maxY
        } else {
            if (cluster.minY < caption.maxY - DIRECTION_SLACK) return null
            cluster.minY - caption.maxY
        }
        // Inside the slack the raw gap is negative. For example, a cluster top 10 above the
        // caption bottom gives -10, which is reported as 0, so overlapping clusters rank as
        // nearest.
        return gap.takeIf { it <= MAX_CAPTION_GAP }?.coerceAtLeast(0f)
    }

    /** Stretches [region] to the edge of [caption] on whichever side of it the region lies. */
    private fun extend(region: Box, caption: Box): Box = when {
        // The same slack as captionGap, so any region claimed on a side is stretched to touch the
        // caption.
        region.minY >= caption.maxY - DIRECTION_SLACK -> Box(region.minX, caption.maxY, region.maxX, region.maxY)
        region.maxY <= caption.minY + DIRECTION_SLACK -> Box(region.minX, region.minY, region.maxX, caption.minY)
        else -> region
    }

    /**
     * The frame enclosed by the rule nearest to [caption] on the requested side and the
     * farthest rule aligned with it, or null when there is no such pair.
     */
    fun ruleFrame(
        caption: Box,
        rules: List<Box>,
        others: List<Box>,
        below: Boolean,
    ): Box? {
        val side = rules
            .filter { rule ->
                horizontalOverlap(rule, caption) &&
                    (if (below) rule.maxY <= caption.minY + DIRECTION_SLACK else rule.minY >= caption.maxY - DIRECTION_SLACK)
            }
            .let { onSide -> if (below) onSide.sortedByDescending { it.maxY } else onSide.sortedBy { it.minY } }
        val first = side.firstOrNull() ?: return null
        val firstGap = if (below) caption.minY - first.maxY else first.minY - caption.maxY
        // The nearest rule must sit close to the caption. Otherwise the rules belong to something
        // else.
        if (firstGap > RULE_MAX_CAPTION_GAP) return null
        val overlapping = others.filter { horizontalOverlap(it, caption) }
        // The nearest other caption on that side bounds the frame.
        val limit = if (below) {
            overlapping.map { it.maxY }.filter { it < caption.minY }.maxOrNull()
        } else {
            overlapping.map { it.minY }.filter { it > caption.maxY }.minOrNull()
        }
        // Walk out along the rules aligned with the nearest one until the limit is passed.
        var far = first
        for (rule in side.drop(1)) {
            if (abs(rule.minX - first.minX) > RULE_ALIGN_TOLERANCE || abs(rule.maxX - first.maxX) > RULE_ALIGN_TOLERANCE) continue
            // A rule beyond the next caption on that side belongs to that caption's frame, so the
            // walk stops there.
            if (limit != null && (if (below) rule.midY < limit else rule.midY > limit)) break
            far = rule
        }
        // A single rule encloses nothing, so at least two aligned rules are required.
        if (far == first) return null
        val top = if (below) caption.minY else far.maxY
        val bottom = if (below) far.minY else caption.maxY
        // The frame runs from the caption edge to the far rule. For example, a caption bottom at
        // 500 and a far rule bottom at 480 give 20, which is rejected as below 24.
        if (top - bottom < MIN_FRAME_HEIGHT) return null
        // The horizontal extent is the wider of the two rules, which may differ by up to the
        // alignment tolerance.
        return Box(min(first.minX, far.minX), bottom, max(first.maxX, far.maxX), top)
    }

    private fun horizontalOverlap(a: Box, b: Box): Boolean =
        min(a.maxX, b.maxX) - max(a.minX, b.minX) > 0f

    /** The size a line occupies along its type: width for a vertical line, height otherwise. */
    private fun effectiveLineHeight(rect: Box) =
        if (rect.height > rect.width * FIGURE_TEXT_VERTICAL_ASPECT) rect.width else rect.height

    /**
     * Grows [region] to take in nearby text blocks that look like the graphic's own labels:
     * small type, or short lines. The search stays on the graphic's side of [caption] and
     * skips text touching [otherExclusions].
     */
    fun includeFigureText(
        region: Box,
        caption: Box?,
        textBlocks: List<TextBlock>,
        otherExclusions: List<Box> = emptyList(),
        bodyLineHeight: Float? = null,
    ): Box {
        fun searchBounds(captionIsBelow: Boolean?, current: Box): Box {
            val bounds = current.inset(-FIGURE_TEXT_GUTTER, -FIGURE_TEXT_GUTTER)
            if (caption != null && captionIsBelow != null) {
                return if (captionIsBelow) {
                    // The search is clipped at the caption so that text on the far side of the
                    // caption, usually body prose, is never taken in.
                    Box(bounds.minX, max(bounds.minY, min(caption.maxY, current.minY)), bounds.maxX, bounds.maxY)
                } else {
                    Box(bounds.minX, bounds.minY, bounds.maxX, min(bounds.maxY, max(caption.minY, current.maxY)))
                }
            }
            return bounds
        }

        // For an even count this takes the upper middle value. Callers only pass non-empty lists.
        fun <T : Comparable<T>> median(values: List<T>): T = values.sorted()[values.size / 2]

        fun isFigureText(block: TextBlock): Boolean {
            val heights = block.lines.map { effectiveLineHeight(it.rect) }.filter { it > 0f }
            // Without a known body line height, only the short-line test can accept a block.
            val smallType = bodyLineHeight?.let { body ->
                heights.isNotEmpty() && median(heights) <= body * FIGURE_TEXT_HEIGHT_RATIO
            } ?: false
            if (!smallType) {
                if (median(block.lines.map { it.length }) > FIGURE_TEXT_SHORT_LINE_MAX) return false
            }
            return true
        }

        // Smaller y is lower, so a caption whose midpoint lies under the region's is below it.
        val captionIsBelow = caption?.let { it.midY < region.midY }
        var result = region
        // Indices taken on an earlier pass are skipped, so each block is tested against the grown
        // bounds only once.
        val included = HashSet<Int>()
        repeat(FIGURE_TEXT_PASSES) {
            val bounds = searchBounds(captionIsBelow, result)
            var grew = false
            textBlocks.forEachIndexed { index, block ->
                if (index !in included && block.lines.isNotEmpty()) {
                    // A whole block must fit inside the bounds, so a paragraph that only brushes
                    // the region is never partly absorbed.
                    val inside = block.lines.all { line ->
                        bounds.contains(line.rect) && otherExclusions.none { it.intersects(line.rect) }
                    }
                    if (inside && isFigureText(block)) {
                        included.add(index)
                        grew = true
                        for (line in block.lines) {
                            result = result.union(line.rect)
                        }
                    }
                }
            }
            // This returns from includeFigureText, ending early when a pass adds nothing.
            if (!grew) return result
        }
        return result
    }

    /**
     * Shrinks each large box that encloses enough other boxes onto the union of what it
     * encloses, smallest candidates first.
     */
    fun shrinkBackgroundBoxes(rects: List<Box>, pageArea: Float): List<Box> {
        if (pageArea <= 0f) return rects
        val threshold = pageArea * BACKGROUND_MIN_PAGE_AREA_FRACTION
        val result = rects.toMutableList()
        // Sorting by area puts inner backgrounds ahead of the larger ones around them.
        val candidates = rects.indices.filter { rects[it].area >= threshold }.sortedBy { rects[it].area }
        for (i in candidates) {
            val box = rects[i]
            var enclosed = 0
            var content: Box? = null
            for ((j, other) in result.withIndex()) {
                // Containment is tested against the original boxes, but the union takes the entry
                // from result. Candidates run smallest first, so a nested candidate that was
                // already shrunk contributes its shrunk form. A box equal to the candidate is not
                // counted as enclosed, so duplicates do not trigger a shrink.
                if (j != i && rects[j] != box && box.contains(rects[j])) {
                    enclosed++
                    content = content?.union(other) ?: other
                }
            }
            if (enclosed >= BACKGROUND_MIN_ENCLOSED_COUNT && content != null) result[i] = content
        }
        return result
    }

    /** Groups drawing boxes by touching-within-gap. */
    private fun cluster(items: List<Pair<Box, Box>>): List<Box> {
        var clusters = items
        // Repeat until a pass merges nothing: joining two groups can bring them into contact
        // with a third.
        var merged = true
        while (merged) {
            merged = false
            val next = mutableListOf<Pair<Box, Box>>()
            for (item in clusters) {
                // Each item merges into the first group whose gap-grown box touches it. The result
                // depends on order, which is why the whole pass repeats.
                val i = next.indexOfFirst { it.first.inset(-CLUSTER_GAP, -CLUSTER_GAP).intersects(item.first) }
                if (i >= 0) {
                    next[i] = next[i].first.union(item.first) to next[i].second.union(item.second)
                    merged = true
                } else next += item
            }
            clusters = next
        }
        // Horizontal extent from the raw boxes, vertical extent from the shrunk ones.
        return clusters.map { (hull, extent) -> Box(hull.minX, extent.minY, hull.maxX, extent.maxY) }
    }

    /** Figure clusters per page, each handed out to at most one caption. */
    private class ClusterPool(graphics: Map<Int, PageGraphics>) {
        private val clusters: HashMap<Int, MutableList<Box>> = HashMap<Int, MutableList<Box>>().apply {
            for ((page, g) in graphics) {
                put(page, g.clusters.toMutableList())
            }
        }

        /** Closest cluster on the requested side of [caption], with its gap. */
        private fun nearest(page: Int, caption: Box, below: Boolean): Pair<Box, Float>? =
            clusters[page]
                ?.mapNotNull { c -> captionGap(c, caption, below)?.let { c to it } }
                ?.minByOrNull { it.second }

        private fun take(page: Int, cluster: Box): Box {
            // Removal is by equality and takes the first equal box.
            val candidates = clusters[page] ?: return cluster
            candidates.remove(cluster)
            // Emptied pages are dropped so that remaining() holds no empty lists.
            if (candidates.isEmpty()) clusters.remove(page)
            return cluster
        }

        fun claim(page: Int, caption: Box, below: Boolean): Box? =
            nearest(page, caption, below)?.let { take(page, it.first) }

        /** Claims the nearer of the clusters above and below, biased towards [habitBelow]. */
        fun claimNearer(page: Int, caption: Box, habitBelow: Boolean?): Box? {
            fun cost(side: Pair<Box, Float>, isBelow: Boolean): Float =
                side.second + if (habitBelow != null && habitBelow != isBelow) SCHEME_SIDE_PRIOR else 0f

            val above = nearest(page, caption, false)
            val below = nearest(page, caption, true)
            val choice = when {
                above == null -> below
                below == null -> above
                // Ties go above. For example, a below gap of 20 against an "above" habit costs 32,
                // which loses to an above gap of 25.
                cost(below, true) < cost(above, false) -> below
                else -> above
            }
            return choice?.let { take(page, it.first) }
        }

        fun remaining(): Map<Int, List<Box>> = clusters
    }

    /** Where a running rule sits, in whole points: its left and right edges and its vertical middle. */
    internal data class RulePlace(val minX: Int, val maxX: Int, val midY: Int)
}
