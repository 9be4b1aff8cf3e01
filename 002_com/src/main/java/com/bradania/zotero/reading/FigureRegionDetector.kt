package com.bradania.zotero.reading

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import com.bradania.mendeley.reading.CaptionLabel

/**
 * Finds what a caption refers to from the page's vector geometry alone.
 *
 * A figure is usually not one drawing but several path operators, so nearby
 * drawings are grouped into clusters and the cluster beside a caption is
 * returned as its region.
 */
object FigureRegionDetector {

    /** A box covering more than this share of the page is a background rather than a figure. */
    private const val MAX_PAGE_AREA_FRACTION = 0.85f

    /** Gap between two paths that still belong to the same figure. */
    private const val CLUSTER_GAP = 16f

    /** Smallest cluster, in points, that counts as a figure. */
    private const val MIN_CLUSTER_WIDTH = 40f
    private const val MIN_CLUSTER_HEIGHT = 40f

    /** How far a drawing may reach past a caption's edge and still be on that side of it. */
    private const val DIRECTION_SLACK = 24f

    /** Farthest a drawing may sit from its caption. */
    private const val MAX_CAPTION_GAP = 160f

    /** A thin stroke has to be this long before it counts as a rule. */
    private const val RULE_MIN_WIDTH = 60f

    /** How far two rules' ends may differ while still being edges of one frame. */
    private const val RULE_ALIGN_TOLERANCE = 14f

    /** Farthest the first rule of a frame may sit from its caption. */
    private const val RULE_MAX_CAPTION_GAP = 40f

    /** Smallest height of a frame between rules. */
    private const val MIN_FRAME_HEIGHT = 24f

    private const val TABLE_RULE_SLACK = 3f

    /** A table's frame must cover at least this much of its cluster to be joined to the region. */
    private const val TABLE_CLUSTER_FRAME_SHARE = 0.5f

    /** Margin by which a drawing must extend past a rule to enclose it. */
    private const val RULE_INSIDE_CLUSTER_MARGIN = 2f

    /** Boxes covering at least this share of the page are checked for being backgrounds. */
    private const val BACKGROUND_MIN_PAGE_AREA_FRACTION = 0.04f

    /** A background must enclose at least this many other boxes. */
    private const val BACKGROUND_MIN_ENCLOSED_COUNT = 4

    /** Slack when testing whether a leftover cluster lies inside a claimed region. */
    private const val OWNED_SLACK = 2f

    /** Extra cost, in points, for a scheme drawing on the side the document does not usually use. */
    private const val SCHEME_SIDE_PRIOR = 12f

    /** Share of a cluster's members that must sit on the page for the cluster to count as on it. */
    private const val ON_PAGE_SHARE = 0.5f

    /** How far a panel may be from the drawing it joins. */
    private const val PANEL_MAX_GAP = 64f

    /** How much of the smaller of two panels their shared band must cover. */
    private const val PANEL_BAND_SHARE = 0.5f

    /** Share of pages a rule must recur on, at the same place, to count as running. */
    private const val RUNNING_RULE_PAGE_SHARE = 0.4f

    /** Fewest pages a running rule must recur on. */
    private const val RUNNING_RULE_MIN_PAGES = 3

    /** The grid rule positions are snapped to when comparing pages. */
    private const val RUNNING_RULE_GRID = 1f

    /** Running rules sit within this share of the page's top or bottom. */
    private const val RUNNING_RULE_MARGIN_SHARE = 0.12f

    /** A rule with an aligned partner this far away is a frame edge rather than a running rule. */
    private const val RUNNING_RULE_FRAME_PARTNER_MIN_GAP = 6f
    private const val RUNNING_RULE_FRAME_PARTNER_MAX_GAP = 40f

    /** A running vertical rule spans at least this share of the page's height. */
    private const val RUNNING_VERTICAL_RULE_MIN_HEIGHT_SHARE = 0.5f

    /** How far around a region text is looked for. */
    private const val FIGURE_TEXT_GUTTER = 24f

    /** Text set at most this share of the body line height counts as figure text. */
    private const val FIGURE_TEXT_HEIGHT_RATIO = 0.92f

    /** A block whose median line is longer than this is prose. */
    private const val FIGURE_TEXT_SHORT_LINE_MAX = 8

    /** How many times the region is regrown by text it now reaches. */
    private const val FIGURE_TEXT_PASSES = 2

    /** A line taller than this many times its width is set vertically. */
    private const val FIGURE_TEXT_VERTICAL_ASPECT = 2f

    fun detect(
        rawRects: List<Box>,
        pageArea: Float,
        box: Box? = null,
        hidden: BooleanArray? = null,
    ): PageGraphics {
        // Indices rather than boxes are kept so that `hidden`, which is aligned with `rawRects`,
        // can be re-aligned with the kept boxes below.
        val kept = rawRects.indices.filter {
            // Non-finite boxes and near-page-sized boxes are dropped before clustering. Either
            // would otherwise merge every drawing on the page into one cluster.
            rawRects[it].isFinite && rawRects[it].area < pageArea * MAX_PAGE_AREA_FRACTION
        }
        return pageGraphics(
            rects = kept.map { rawRects[it] },
            pageArea = pageArea,
            box = box,
            hidden = BooleanArray(kept.size) { index -> hidden?.getOrNull(kept[index]) == true },
        )
    }

    fun isOnPage(rect: Box, box: Box?): Boolean = box?.let { rect.touches(it) } ?: true

    /** The part of [rect] inside the page box, or null when it lies wholly outside. Without a
     *  usable page box the rect is returned as is. */
    private fun clipped(rect: Box, box: Box?): Box? {
        // A page box with zero or negative size is treated like no box at all, so nothing is
        // clipped away.
        if (box == null || box.width <= 0f || box.height <= 0f) return rect
        val minX = maxOf(rect.minX, box.minX)
        val maxX = minOf(rect.maxX, box.maxX)
        val minY = maxOf(rect.minY, box.minY)
        val maxY = minOf(rect.maxY, box.maxY)
        // Equal edges are kept, so a box that only touches the page yields a zero-width or
        // zero-height result rather than null.
        if (minX > maxX || minY > maxY) return null
        return Box(minX, minY, maxX, maxY)
    }

    /** Groups a page's drawings into clusters and collects its rules. A cluster whose members
     *  mostly lie off the page, or whose shown members are too small once hidden ones are
     *  left out, is also listed as beyond the page. */
    fun pageGraphics(rects: List<Box>, pageArea: Float? = null, box: Box? = null, hidden: BooleanArray? = null): PageGraphics {
        val bounds = rects.reduceOrNull { a, b -> a.union(b) }
        // Without a page area, the union of all rects stands in for it. With no rects the area is
        // 0, and background shrinking is then skipped.
        val area = pageArea ?: bounds?.area ?: 0f
        val shrunkRects = shrinkBackgroundBoxes(rects, area)
        val anyHidden = hidden?.any { it } == true

        val clusters = ArrayList<Box>()
        val beyondPage = ArrayList<Box>()
        // Each drawing is paired with its background-shrunk box. A cluster takes its width from
        // the raw boxes but its height from the shrunk ones, so a background only stretches a
        // figure sideways.
        for (painted in cluster(rects.zip(shrunkRects))) {
            val shown = clipped(painted, box) ?: continue
            // The size test uses the clipped box, so a large drawing that barely reaches onto the
            // page is not a cluster here.
            if (shown.width < MIN_CLUSTER_WIDTH || shown.height < MIN_CLUSTER_HEIGHT) continue
            clusters += shown
            // Wholly on the page with nothing hidden: nothing more to check.
            if (shown == painted && !anyHidden) continue
            var members = 0
            var touchesPage = 0
            var hiddenMembers = 0
            var hiddenShown: Box? = null
            // A member is any rect whose centre lies in the cluster grown by half a point. This
            // absorbs rounding at the edges.
            val drawn = painted.inset(-0.5f, -0.5f)
            rects.forEachIndexed { index, child ->
                val cx = (child.minX + child.maxX) / 2
                val cy = (child.minY + child.maxY) / 2
                if (cx in drawn.minX..drawn.maxX && cy in drawn.minY..drawn.maxY) {
                    members++
                    val onThisPage = box == null ||
                        (cx in box.minX..box.maxX && cy in box.minY..box.maxY)
                    if (onThisPage) touchesPage++
                    if (hidden?.getOrNull(index) == true) {
                        hiddenMembers++
                    } else if (onThisPage) {
                        // Despite its name, `hiddenShown` collects the members that are on the
                        // page and not hidden.
                        hiddenShown = hiddenShown?.union(child) ?: child
                    }
                }
            }
            val shownOnPage = hiddenShown?.let { clipped(it, box) }
            // A cluster with hidden members still counts only if its visible on-page members alone
            // reach the minimum cluster size.
            val showsAFloat = hiddenMembers == 0 ||
                (shownOnPage != null && shownOnPage.width >= MIN_CLUSTER_WIDTH && shownOnPage.height >= MIN_CLUSTER_HEIGHT)
            // Example: 5 members with 2 centred on the page gives 2 < 2.5, so the cluster is
            // beyond the page. Either way it stays in `clusters`.
            if (touchesPage < members * ON_PAGE_SHARE || !showsAFloat) beyondPage += shown
        }
        val onPage = rects.mapNotNull { clipped(it, box) }
        // Y grows upward here: "below" in this file means a smaller Y. Sorting by descending midY
        // lists rules from the top of the page down.
        val keptRules = onPage.filter { rule ->
            rule.height <= RULE_MAX_THICKNESS && rule.width >= RULE_MIN_WIDTH
        }.sortedByDescending { it.midY }

        return PageGraphics(clusters, keptRules, beyondPage, joinedRules(onPage))
    }

    /** A page's drawing: the clusters to claim and the rules to frame by. */
    class PageGraphics(
        val clusters: List<Box>,
        val rules: List<Box>,
        /** Clusters that lie mostly beyond the printed page. */
        val beyondPage: List<Box> = emptyList(),
        /** `rules` after collinear pieces are joined. */
        val joinedRules: List<Box> = FigureRegionDetector.joinedRules(rules),
    ) {
        /**
         * `beyondPage` and `joinedRules` are not consulted here. A page with only beyond-page
         * clusters is still non-empty, because those clusters are also in `clusters`.
         */
        val isEmpty: Boolean get() = clusters.isEmpty() && rules.isEmpty()
    }

    class Association(val regions: Map<String, Box>, val leftovers: Map<Int, List<Box>>)

    /**
     * Assigns each caption a region, and returns the clusters left over per page.
     *
     * Algorithm captions are framed by rules first. The other captions claim their nearest
     * cluster, first on their preferred side and then on the other; schemes claim the nearer
     * side during the first pass, and tables left unclaimed fall back to their rule frame.
     */
    fun associateRegions(
        graphics: Map<Int, PageGraphics>,
        captions: List<Caption>,
    ): Association {
        val remaining = ClusterPool(graphics)
        val result = HashMap<String, Box>()
        val claims = LinkedHashMap<String, Claim>()
        var unmatched = ArrayList<Caption>()

        /**
         * Only algorithm captions are framed at this step, and they never enter the cluster pool.
         * A framed algorithm therefore cannot take a cluster from another caption.
         */
        captions.forEach { caption ->
            val fromFrame = caption.label.takeIf { it == CaptionLabel.ALGORITHM }?.let {
                captionFrame(graphics, captions, caption)
            }
            if (fromFrame != null) result[caption.id] = fromFrame else unmatched += caption
        }

        /**
         * Schemes are set aside. They are claimed after the sided captions of the first pass, so
         * figures and tables get the first choice of clusters on their preferred side.
         */
        val (schemes, sided) = unmatched.partition { it.label.sideFollowsThePage }
        val schemeBelow = schemeSideHabit(graphics, schemes)
        unmatched = ArrayList(sided)
        /**
         * Pass `true` looks on each caption's usual side, and pass `false` on the other side. A
         * caption left over from the first pass may therefore take a cluster from its unusual
         * side.
         */
        for (preferred in listOf(true, false)) {
            val claimed = HashSet<Caption>()
            for (inPage in unmatched.groupBy { it.page }.values) {
                val left = ArrayList(inPage)
                while (true) {
                    // Each round takes the single closest caption–cluster pair on the page. This
                    // is a greedy matching, so a caption may lose its nearest cluster to a caption
                    // that is even closer to it.
                    val (caption, cluster, below) = remaining.claimNearest(left, preferred) ?: break
                    result[caption.id] = claimedRegion(graphics, captions, caption, cluster, below)
                    claims[caption.id] = Claim(caption, cluster, below)
                    left.remove(caption)
                    claimed += caption
                }
            }
            unmatched = ArrayList(unmatched.filter { it !in claimed })
            // Schemes are only tried in the first pass. A scheme with no cluster on either side
            // then stays unassigned.
            if (preferred) {
                for (caption in schemes) {
                    val chosen = remaining.claimNearer(caption.page, caption.bbox, schemeBelow) ?: continue
                    result[caption.id] = extend(chosen, caption.bbox)
                    // The side is recomputed from geometry with the same slack that `extend` uses,
                    // because `claimNearer` does not report which side won.
                    claims[caption.id] = Claim(caption, chosen, chosen.maxY <= caption.bbox.minY + DIRECTION_SLACK)
                }
            }
        }

        /**
         * Only tables get this fallback. Figures and schemes that found no cluster stay without a
         * region.
         */
        for (caption in unmatched) {
            if (caption.label != CaptionLabel.TABLE) continue
            captionFrame(graphics, captions, caption)?.let { result[caption.id] = it }
        }

        val pageOf = captions.associate { it.id to it.page }
        val panelCaptions: (Caption) -> List<Box> = { caption ->
            captions.filter { it.page == caption.page && it.id != caption.id }.map { it.bbox }
        }
        /**
         * This runs after all claims, so panels come only from clusters that no caption took.
         */
        grownByPanels(claims, result, pageOf, remaining, panelCaptions, graphics)

        // A leftover cluster inside a region already taken on its page, or beyond the page, is dropped.
        val taken = captions.mapNotNull { caption -> result[caption.id]?.let { caption.page to it } }
            .groupBy({ it.first }, { it.second })
        /**
         * Pages with no orphans left are omitted from the map rather than mapped to empty lists.
         */
        val orphans = remaining.remaining().mapNotNull { (page, clusters) ->
            val beyond = graphics[page]?.beyondPage.orEmpty()
            clusters.filterNot { cluster ->
                cluster in beyond || taken[page].orEmpty().any { it.inset(-OWNED_SLACK, -OWNED_SLACK).contains(cluster) }
            }.takeIf { it.isNotEmpty() }?.let { page to it }
        }.toMap()
        return Association(result, orphans)
    }

    class Caption(val id: String, val page: Int, val bbox: Box, val label: CaptionLabel)

    /** The cluster a caption claimed, with the side it was claimed from. */
    private data class Claim(val caption: Caption, val cluster: Box, val below: Boolean)

    /** Grows figure and scheme regions by neighbouring clusters that read as further panels
     *  of the same drawing, as long as the grown region neither covers another region on the
     *  page nor crosses another caption. */
    private fun grownByPanels(
        claims: Map<String, Claim>,
        result: MutableMap<String, Box>,
        pageOf: Map<String, Int>,
        remaining: ClusterPool,
        panelCaptions: (Caption) -> List<Box>,
        graphics: Map<Int, PageGraphics>,
    ) {
        /**
         * Claims iterate in insertion order (LinkedHashMap), so earlier-claimed captions get the
         * first chance at shared panels.
         */
        claims.forEach { (id, claim) ->
            if (claim.caption.label != CaptionLabel.FIGURE && claim.caption.label != CaptionLabel.SCHEME) return@forEach
            var region = result[id] ?: return@forEach
            var drawn = claim.cluster
            val beyond = graphics[claim.caption.page]?.beyondPage.orEmpty()
            val joined = ArrayList<Box>()
            var grew = true
            // After each join the scan restarts, because the grown drawing may now reach clusters
            // that were rejected before.
            while (grew) {
                grew = false
                for (cluster in remaining.remaining()[claim.caption.page].orEmpty()) {
                    if (cluster in joined) continue
                    // Clusters already joined stay in the pool until the commit at the end, so
                    // they must be skipped explicitly.
                    if (cluster in beyond || !isPanel(cluster, drawn, claim.caption.bbox, claim.below)) continue
                    // A panel beside the drawing must have the caption centred under both or overlapping it.
                    val joining = drawn.union(cluster)
                    val beside = cluster.minX > drawn.maxX || cluster.maxX < drawn.minX
                    if (beside && !captionCentredUnder(claim.caption.bbox, joining) &&
                        !horizontalOverlap(cluster, claim.caption.bbox)) continue
                    val grown = region.union(extend(cluster, claim.caption.bbox))
                    // A growth is refused if it would cover more than half of another region on
                    // the page, or touch another caption's box.
                    val absorbs = result.any { (other, otherBox) ->
                        other != id && pageOf[other] == claim.caption.page && coversMoreThanHalf(otherBox, grown)
                    } || panelCaptions(claim.caption).any { it.intersects(grown) }
                    if (absorbs) continue
                    region = grown
                    drawn = joining
                    joined += cluster
                    grew = true
                    break
                }
            }
            // The caption starts within the drawing's left third and does not end before the
            // drawing. This is the usual left-aligned caption under its own drawing.
            val ownColumn =
                claim.caption.bbox.minX <= drawn.minX + drawn.width / 3 &&
                claim.caption.bbox.maxX >= drawn.minX
            // The growth is kept only if, after all joins, the caption still suits the whole
            // drawing. Otherwise the region and the pool are left as they were.
            if (joined.isNotEmpty() && (captionCentredUnder(claim.caption.bbox, drawn) || ownColumn)) {
                result[id] = region
                joined.forEach { remaining.take(claim.caption.page, it) }
            }
        }
    }

    /** Whether the caption's centre lies in the middle third of the drawing. */
    private fun captionCentredUnder(caption: Box, drawn: Box): Boolean {
        val margin = drawn.width / 3
        val centre = (caption.minX + caption.maxX) / 2
        return centre >= drawn.minX + margin && centre <= drawn.maxX - margin
    }

    private fun isPanel(body: Box, drawn: Box, bbox: Box, below: Boolean): Boolean {
        // `beyond` is how far the candidate lies past the caption on the drawing's side.
        // Overlapping the caption by up to DIRECTION_SLACK is allowed.
        val beyond = if (below) bbox.minY - body.maxY else body.minY - bbox.maxY
        if (beyond < -DIRECTION_SLACK) return false
        val side = maxOf(body.minX - drawn.maxX, drawn.minX - body.maxX)
        // Side-by-side case: the gap is horizontal, and the two must share more than half of the
        // shorter one's height.
        if (side in 0f..PANEL_MAX_GAP && beyond <= MAX_CAPTION_GAP) {
            val band = minOf(body.maxY, drawn.maxY) - maxOf(body.minY, drawn.minY)
            return band > minOf(body.height, drawn.height) * PANEL_BAND_SHARE
        }
        // Stacked case: the new panel must sit farther from the caption than the drawing, and
        // share more than half of the narrower one's width.
        val stacked = if (below) drawn.minY - body.maxY else body.minY - drawn.maxY
        if (stacked in 0f..PANEL_MAX_GAP) {
            val band = minOf(body.maxX, drawn.maxX) - maxOf(body.minX, drawn.minX)
            return band > minOf(body.width, drawn.width) * PANEL_BAND_SHARE
        }
        return false
    }

    /** Which side schemes usually have their drawing on: true for below, false for above,
     *  `null` when neither side wins. */
    fun schemeSideHabit(graphics: Map<Int, PageGraphics>, schemes: List<Caption>): Boolean? {
        var below = 0
        var above = 0
        schemes.forEach { caption ->
            val rects = graphics[caption.page]?.clusters ?: return@forEach
            // Only schemes with drawings on exactly one side vote. Returning null when votes tie,
            // including zero votes, means no side is penalised.
            val anyBelow = rects.any { captionGap(it, caption.bbox, true) != null }
            val anyAbove = rects.any { captionGap(it, caption.bbox, false) != null }
            if (anyBelow && !anyAbove) below += 1
            if (anyAbove && !anyBelow) above += 1
        }
        return if (below == above) null else below > above
    }

    /** The clusters of each page that no caption has claimed yet. */
    private class ClusterPool(graphics: Map<Int, PageGraphics>) {
        /**
         * Each page gets its own mutable copy of its clusters, so taking one does not change the
         * caller's PageGraphics.
         */
        private val pages = HashMap(graphics.mapValues { it.value.clusters.toMutableList() })

        private fun nearest(page: Int, caption: Box, below: Boolean): Pair<Box, Float>? =
            pages[page]
                ?.mapNotNull { cluster -> captionGap(cluster, caption, below)?.let { cluster to it } }
                ?.minByOrNull { it.second }

        fun take(page: Int, cluster: Box): Box {
            pages[page]?.let { clusters ->
                clusters.remove(cluster)
                // Empty pages are removed, so `remaining()` never maps a page to an empty list.
                if (clusters.isEmpty()) pages.remove(page)
            }
            return cluster
        }

        /** Takes the nearest cluster of any caption, on each caption's preferred side or on the other. */
        fun claimNearest(captions: List<Caption>, preferred: Boolean): Claim? {
            val best = captions.mapNotNull { caption ->
                val below = caption.label.bodyIsBelowCaption == preferred
                nearest(caption.page, caption.bbox, below)
                    ?.let { (cluster, gap) -> Claim(caption, cluster, below) to gap }
            }.minByOrNull { it.second }?.first ?: return null
            take(best.caption.page, best.cluster)
            return best
        }

        /** Takes the nearer of the clusters above and below, with the side against the habit
         *  costing [SCHEME_SIDE_PRIOR] more. */
        fun claimNearer(page: Int, caption: Box, habitBelow: Boolean?): Box? {
            val above = nearest(page, caption, below = false)
            val below = nearest(page, caption, below = true)
            fun cost(side: Pair<Box, Float>?, isBelow: Boolean): Float =
                (side?.second ?: return Float.MAX_VALUE) +
                    if (habitBelow != null && habitBelow != isBelow) SCHEME_SIDE_PRIOR else 0f
            // Costs default to Float.MAX_VALUE for a missing side. When both are missing, `above`
            // (null) is picked and the call returns null. Ties go to above.
            val taken = if (cost(above, false) <= cost(below, true)) above else below
            return take(page, (taken ?: return null).first)
        }

        fun remaining(): Map<Int, List<Box>> = pages
    }

    /**
     * Null means the cluster is not on that side of the caption, or is too far from it. Example:
     * caption minY 100 and cluster maxY 110 lies below within the 24 slack. The gap of −10 is
     * reported as 0.
     */
    private fun captionGap(cluster: Box, caption: Box, below: Boolean): Float? {
        if (!horizontalOverlap(cluster, caption)) return null
        val gap = if (below) {
            if (cluster.maxY > caption.minY + DIRECTION_SLACK) return null
            caption.minY - cluster.maxY
        } else {
            if (cluster.minY < caption.maxY - DIRECTION_SLACK) return null
            cluster.minY - caption.maxY
        }
        // Clamping at 0 makes every overlapping cluster equally near, so the order of candidates
        // decides between them.
        return gap.takeIf { it <= MAX_CAPTION_GAP }?.coerceAtLeast(0f)
    }

    /** Stretches a region on one side of the caption up to the caption's edge. */
    private fun extend(region: Box, caption: Box): Box {
        return when {
            // Example: caption spanning Y 90..100 and region 110..300 above it becomes 100..300,
            // closing the gap to the caption's top edge.
            region.minY >= caption.maxY - DIRECTION_SLACK ->
                Box(region.minX, caption.maxY, region.maxX, region.maxY)
            region.maxY <= caption.minY + DIRECTION_SLACK ->
                Box(region.minX, region.minY, region.maxX, caption.minY)
            else -> region
        }
    }

    /**
     * The frame of rules on one side of a caption: the rule nearest the caption and the
     * farthest rule aligned with it, stopping at another caption or at a rule enclosed by
     * another drawing.
     */
    fun ruleFrame(
        caption: Box,
        rules: List<Box>,
        others: List<Box>,
        below: Boolean,
        slack: Float = DIRECTION_SLACK,
        clusters: List<Box> = emptyList(),
    ): Box? {
        // Rules on the requested side, ordered from nearest to the caption outward.
        val side = rules.filter { horizontalOverlap(it, caption) && (if (below) it.maxY <= caption.minY + slack else it.minY >= caption.maxY - slack) }
            .let { if (below) it.sortedByDescending { rule -> rule.maxY } else it.sortedBy { rule -> rule.minY } }
        val nearest = side.firstOrNull() ?: return null
        val nearestDistance = if (below) caption.minY - nearest.maxY else nearest.minY - caption.maxY
        // A frame must start within 40 points of the caption. Otherwise the rules belong to
        // something else.
        if (nearestDistance > RULE_MAX_CAPTION_GAP) return null
        // The nearest other caption in the same columns bounds how far the frame may reach.
        val blocking = others.filter { horizontalOverlap(it, caption) }.let { columns ->
            if (below) columns.map { it.maxY }.filter { it < caption.minY }.maxOrNull()
            else columns.map { it.minY }.filter { it > caption.maxY }.minOrNull()
        }
        // A rule enclosed by a drawing the frame does not yet reach belongs to that drawing.
        fun isInsideAnotherFloat(taken: List<Box>, rule: Box): Boolean = clusters.any { cluster ->
            cluster.minY < rule.minY - RULE_INSIDE_CLUSTER_MARGIN && cluster.maxY > rule.maxY + RULE_INSIDE_CLUSTER_MARGIN &&
                cluster.sharedWidth(rule) > rule.width / 2 &&
                taken.none { cluster.inset(-1f, -1f).intersects(it) }
        }
        var far = nearest
        val taken = arrayListOf(nearest)
        for (rule in side.drop(1)) {
            // Only rules whose both ends are within 14 points of the nearest rule's ends continue
            // the frame. Misaligned rules are skipped, not stopping.
            if (abs(rule.minX - nearest.minX) > RULE_ALIGN_TOLERANCE || abs(rule.maxX - nearest.maxX) > RULE_ALIGN_TOLERANCE) continue
            if (blocking != null && (if (below) rule.midY < blocking else rule.midY > blocking) ||
                isInsideAnotherFloat(taken, rule)) break
            far = rule
            taken += rule
        }
        // At least two aligned rules are needed. One rule alone is not a frame.
        if (far == nearest) return null
        val top = if (below) caption.minY else far.maxY
        val bottom = if (below) far.minY else caption.maxY
        // Example: caption minY 500 and farthest rule minY 480 gives height 20, which is under 24,
        // so there is no frame.
        if (top - bottom < MIN_FRAME_HEIGHT) return null
        return Box(min(nearest.minX, far.minX), bottom, max(nearest.maxX, far.maxX), top)
    }

    private fun horizontalOverlap(a: Box, b: Box): Boolean = a.sharedWidth(b) > 0f

    /** Frames of aligned rules that neither a claimed region nor a caption accounts for. */
    fun uncaptionedRuleFrames(rules: List<Box>, claimed: List<Box>, captions: List<Box>): List<Box> {
        fun isClaimed(rule: Box): Boolean = claimed.any {
            val region = it.inset(-OWNED_SLACK, -OWNED_SLACK)
            region.minY <= rule.midY && rule.midY <= region.maxY &&
                region.sharedWidth(rule) > rule.width / 2
        }
        fun touchesCaption(rule: Box): Boolean = captions.any { it.inset(0f, -TABLE_RULE_SLACK).intersects(rule) }
        // The order is top to bottom, then left to right. Each group starts at its topmost unused
        // rule.
        val free = rules.filter { !isClaimed(it) && !touchesCaption(it) }
            .sortedWith(compareByDescending<Box> { it.maxY }.thenBy { it.minX })
        val out = mutableListOf<Box>()
        val used = BooleanArray(free.size)
        free.forEachIndexed { start, first ->
            if (used[start]) return@forEachIndexed
            var end = start
            val group = mutableListOf(start)
            for (index in start + 1 until free.size) {
                if (used[index]) continue
                val rule = free[index]
                // `columns` is the band under `first`'s width, from the current frame bottom down
                // to this rule. A caption or claimed region inside it ends the group.
                val columns = Box(first.minX, rule.maxY, first.maxX, rule.maxY + max(free[end].minY - rule.maxY, 0f))
                if (captions.any { it.intersects(columns) } || claimed.any { it.intersects(columns) }) break
                when {
                    // A rule aligned at both ends extends the frame. A narrower rule inside it is
                    // an inner rule, used but not an edge.
                    abs(rule.minX - first.minX) <= RULE_ALIGN_TOLERANCE && abs(rule.maxX - first.maxX) <= RULE_ALIGN_TOLERANCE -> { end = index; group += index }
                    rule.minX >= first.minX - RULE_ALIGN_TOLERANCE && rule.maxX <= first.maxX + RULE_ALIGN_TOLERANCE -> group += index
                    // A rule that overlaps but sticks out of the frame ends the group.
                    horizontalOverlap(rule, first) -> break
                }
            }
            val last = free[end]
            // A group that forms no frame leaves its rules unused, so they may start a later
            // group.
            if (end != start && first.maxY - last.minY >= MIN_FRAME_HEIGHT) {
                group.forEach { used[it] = true }
                out += Box(minOf(first.minX, last.minX), last.minY, maxOf(first.maxX, last.maxX), first.maxY)
            }
        }
        return out
    }

    private fun captionFrame(
        graphics: Map<Int, PageGraphics>,
        captions: List<Caption>,
        caption: Caption,
    ): Box? {
        val rules = graphics[caption.page]?.rules.orEmpty()
        if (rules.isEmpty()) return null
        val others = captions.filter { it.page == caption.page && it.id != caption.id }.map { it.bbox }
        return ruleFrame(caption.bbox, rules, others, below = true)
            ?: ruleFrame(caption.bbox, rules, others, below = false)
    }

    /** A non-table region is the chosen cluster stretched to its caption; a table also takes
     *  in its rule frame when that frame covers enough of the cluster. */
    private fun claimedRegion(
        graphics: Map<Int, PageGraphics>,
        captions: List<Caption>,
        caption: Caption,
        cluster: Box,
        below: Boolean,
    ): Box {
        // Non-table captions, and tables without rules, always get the plain stretched cluster.
        val grown = extend(cluster, caption.bbox)
        if (caption.label != CaptionLabel.TABLE) return grown
        val page = graphics[caption.page] ?: return grown
        if (page.rules.isEmpty()) return grown

        val others = captions.filter { it.page == caption.page && it.id != caption.id }.map { it.bbox }
        // Tables use the tight 3-point slack and pass the page's clusters, so rules belonging to
        // another drawing stop the frame.
        val outer = ruleFrame(caption.bbox, page.rules, others, below = below, slack = TABLE_RULE_SLACK, clusters = page.clusters)
            ?: return grown
        val shared = cluster.sharedWidth(outer) > 0f && cluster.sharedHeight(outer) > 0f
        // Example: a 100×100 cluster whose overlap with the frame is 60×70 = 4200 is under half of
        // 10000, so the frame is not joined.
        if (!shared || cluster.sharedWidth(outer) * cluster.sharedHeight(outer) < cluster.area * TABLE_CLUSTER_FRAME_SHARE) return grown
        return grown.union(outer)
    }

    class TextBlock(val lines: List<TextLine>)
    class TextLine(val rect: Box, val length: Int)

    /** A line's glyph height, taking the width for vertically set text. */
    private fun effectiveLineHeight(rect: Box): Float =
        if (rect.height > rect.width * FIGURE_TEXT_VERTICAL_ASPECT) rect.width else rect.height

    fun isSetSmall(rect: Box, bodyLineHeight: Float): Boolean =
        effectiveLineHeight(rect) <= bodyLineHeight * FIGURE_TEXT_HEIGHT_RATIO

    /**
     * Grows a region by the text blocks that lie within a gutter around it and read as figure
     * text, without reaching past the caption or into other exclusions.
     */
    fun includeFigureText(
        region: Box,
        caption: Box?,
        textBlocks: List<TextBlock>,
        otherExclusions: List<Box> = emptyList(),
        bodyLineHeight: Float? = null,
    ): Box {
        val captionIsBelow = caption?.let { it.midY < region.midY }
        fun searchBounds(current: Box): Box {
            val bounds = current.inset(-FIGURE_TEXT_GUTTER, -FIGURE_TEXT_GUTTER)
            // Without a caption, the search grows evenly on all sides.
            if (caption == null || captionIsBelow == null) return bounds
            return if (captionIsBelow) {
                // With the caption below, the search stops at the caption's top edge, or at the
                // region's bottom if that is higher. Text under the caption is never taken.
                Box(bounds.minX, max(bounds.minY, min(caption.maxY, current.minY)), bounds.maxX, bounds.maxY)
            } else {
                Box(bounds.minX, bounds.minY, bounds.maxX, min(bounds.maxY, max(caption.minY, current.maxY)))
            }
        }
        var result = region
        val included = HashSet<Int>()
        repeat(FIGURE_TEXT_PASSES) {
            val bounds = searchBounds(result)
            var grew = false
            textBlocks.forEachIndexed { index, block ->
                if (index in included || block.lines.isEmpty()) return@forEachIndexed
                val inside = block.lines.all { line ->
                    bounds.contains(line.rect) && otherExclusions.none { it.intersects(line.rect) }
                }
                if (inside && isFigureText(bodyLineHeight, block)) {
                    included += index
                    grew = true
                    for (line in block.lines) result = result.union(line.rect)
                }
            }
            // A pass that adds nothing ends the search early, since the bounds would not change.
            if (!grew) return result
        }
        return result
    }

    /**
     * Takes the upper median for even sizes. The caller must pass a non-empty list.
     */
    private fun <T : Comparable<T>> median(values: List<T>): T = values.sorted()[values.size / 2]

    /** Figure text is set smaller than the body, or comes in short lines. */
    private fun isFigureText(bodyLineHeight: Float?, block: TextBlock): Boolean {
        // Zero-height lines are ignored for the size test. With no body height known, only the
        // short-line test applies.
        val heights = block.lines.map { effectiveLineHeight(it.rect) }.filter { it > 0f }
        val smallSet = bodyLineHeight != null &&
            heights.isNotEmpty() && median(heights) <= bodyLineHeight * FIGURE_TEXT_HEIGHT_RATIO
        // Example: lines of 3, 5 and 20 characters give a median of 5, so the block counts as
        // figure text.
        return smallSet || median(block.lines.map { it.length }) <= FIGURE_TEXT_SHORT_LINE_MAX
    }

    /** A large box enclosing several other boxes is a background; it is replaced by the union
     *  of what it encloses. Smaller candidates are handled first. */
    fun shrinkBackgroundBoxes(rects: List<Box>, pageArea: Float): List<Box> {
        // With no usable page area nothing is treated as a background.
        if (pageArea <= 0f) return rects
        val gate = pageArea * BACKGROUND_MIN_PAGE_AREA_FRACTION
        val out = ArrayList(rects)
        // Candidates are handled smallest first. An inner background is then already shrunk when
        // an outer one takes the union of what it encloses.
        rects.indices
            .filter { rects[it].area >= gate }
            .sortedBy { rects[it].area }
            .forEach { index ->
                val box = rects[index]
                var count = 0
                var interior: Box? = null
                for ((other, rect) in out.withIndex()) {
                    // Enclosure is tested on the original boxes, but the union is built from
                    // current entries, which may already be shrunk. Exact duplicates of the
                    // candidate are not counted.
                    if (other != index && rects[other] != box && box.contains(rects[other])) {
                        count++
                        interior = interior?.union(rect) ?: rect
                    }
                }
                // Fewer than four enclosed boxes leaves the box as is. A frame around one or two
                // drawings is kept.
                if (count >= BACKGROUND_MIN_ENCLOSED_COUNT) out[index] = interior ?: return@forEach
            }
        return out
    }

    /** Merges drawings closer than [CLUSTER_GAP]. Each item pairs a drawing's own box with the
     *  box used for its vertical extent; a cluster takes its width from the first and its
     *  height from the second. */
    private fun cluster(items: List<Pair<Box, Box>>): List<Box> {
        var groups = items
        while (true) {
            // One merge pass can leave clusters that grew into reach of each other, so merging
            // repeats until a pass merges nothing.
            val (merged, changed) = merge(groups)
            if (!changed) return groups.map { (hull, extent) -> Box(hull.minX, extent.minY, hull.maxX, extent.maxY) }
            groups = merged
        }
    }

    private fun merge(items: List<Pair<Box, Box>>): Pair<List<Pair<Box, Box>>, Boolean> {
        val result = mutableListOf<Pair<Box, Box>>()
        for (item in items) {
            // Only the raw boxes decide proximity. The extent boxes are merged alongside them.
            val hit = result.indexOfFirst { it.first.inset(-CLUSTER_GAP, -CLUSTER_GAP).intersects(item.first) }
            if (hit >= 0) result[hit] = result[hit].first.union(item.first) to result[hit].second.union(item.second)
            else result += item
        }
        return result to (result.size != items.size)
    }

    /** Strokes this thin are rules, not figure borders. */
    private const val RULE_MAX_THICKNESS = 2.5f

    /** Gap above which [joinedRules] treats pieces as separate strokes. */
    private const val RULE_SEGMENT_JOIN_GAP = 1.5f

    /** How far apart in height two pieces may be and still lie on one line. */
    private const val RULE_SEGMENT_LINE_TOLERANCE = 0.75f

    /** A region covering more than this share of another's area has drawn the same thing twice. */
    private const val MAX_REGION_OVERLAP = 0.5f

    /**
     * Vertical rules are found by swapping axes, joining as horizontal rules, and swapping back.
     */
    fun verticalRules(rects: List<Box>): List<Box> = joinedRules(rects.map { it.transposed() }).map { it.transposed() }

    /** Thin strokes joined into rules: collinear pieces separated by small gaps are merged,
     *  and only runs at least [RULE_MIN_WIDTH] wide are kept. */
    fun joinedRules(rules: List<Box>): List<Box> {
        // Only thin, non-empty strokes are candidates. Widths are not filtered until runs are
        // joined.
        val candidates = rules.filter { it.height <= RULE_MAX_THICKNESS && it.width > 0f }
            .sortedWith(compareByDescending<Box> { it.midY }.thenBy { it.minX }.thenBy { it.maxX })

        val lines = mutableListOf<MutableList<Box>>()
        for (rule in candidates) {
            val line = lines.lastOrNull()
            // Pieces join a line while within 0.75 of that line's first piece, so a slowly sloping
            // series cannot chain into one line.
            if (line != null && line.first().midY - rule.midY <= RULE_SEGMENT_LINE_TOLERANCE) {
                line += rule
            } else {
                lines += mutableListOf(rule)
            }
        }

        val result = mutableListOf<Box>()
        for (line in lines) {
            var run: Box? = null
            for (piece in line.sortedWith(compareBy<Box> { it.minX }.thenBy { it.maxX })) {
                run = when {
                    run == null -> piece
                    // Overlapping pieces give a negative gap and always join.
                    piece.minX - run.maxX <= RULE_SEGMENT_JOIN_GAP -> run.union(piece)
                    else -> {
                        if (run.width >= RULE_MIN_WIDTH) result += run
                        piece
                    }
                }
            }
            // The last run of each line is checked here, since the loop only flushes runs when a
            // gap breaks them.
            run?.takeIf { it.width >= RULE_MIN_WIDTH }?.let { result += it }
        }
        return result.sortedWith(compareByDescending<Box> { it.midY }.thenBy { it.minX })
    }

    fun coversMoreThanHalf(a: Box, b: Box): Boolean {
        val width = a.sharedWidth(b)
        val height = a.sharedHeight(b)
        val smaller = minOf(a.area, b.area)
        // Boxes with no overlap or zero area never count as covering.
        if (width <= 0f || height <= 0f || smaller <= 0f) return false
        // Example: 40×40 overlap = 1600, compared with half of the smaller area. Against a 50×50
        // box that is 1600 > 1250, which counts as covered.
        return width * height > smaller * MAX_REGION_OVERLAP
    }

    /** How many of a caption's lines sit above the first wide rule that splits them; all
     *  lines when no rule does. */
    fun captionOwnLineCount(lines: List<Box>, rules: List<Box>): Int {
        // Lines are expected top first. An empty list gives 0 and a single line gives 1.
        if (lines.size <= 1) return lines.size
        val caption = lines.reduce { a, b -> a.union(b) }
        val crossing = rules
            .filter { horizontalOverlap(it, caption) && it.midY < lines[0].minY && it.midY > caption.minY }
            .sortedByDescending { it.midY }
        for (rule in crossing) {
            if (rule.sharedWidth(caption) < caption.width * CAPTION_END_RULE_SHARE) continue
            val anchored = lines.takeWhile { it.midY > rule.midY }.size
            // The split counts only if lines on both sides remain and every later line is wholly
            // below the rule.
            if (anchored in 1 until lines.size && lines.drop(anchored).all { it.midY < rule.midY }) return anchored
        }
        return lines.size
    }

    private const val CAPTION_END_RULE_SHARE = 0.5f

    /** Rules that recur at the same place in the top or bottom margin on enough pages, and
     *  are mostly not the edge of a frame. */
    fun runningRules(pages: List<List<Box>>, boxes: List<Box?>?): List<Box> {
        // Fewer than three pages can never show a running rule.
        if (pages.size < RUNNING_RULE_MIN_PAGES) return emptyList()
        val pagesSeen = HashMap<RulePlace, Pair<Int, Box>>()
        val placesByPage = pages.mapIndexed { page, rules ->
            LinkedHashMap<RulePlace, Box>().also { placesOnThisPage ->
                rules.forEach { placesOnThisPage.putIfAbsent(RulePlace(it), it) }
                placesOnThisPage.forEach { (place, rule) ->
                    if (inRunningMargin(boxes, rule, page)) {
                        // The first rule seen at a place is kept as its sample.
                        val (count, sample) = pagesSeen[place] ?: (0 to rule)
                        pagesSeen[place] = (count + 1) to sample
                    }
                }
            }
        }
        // Example: 10 pages need max(3, ceil(4.0)) = 4 pages.
        val required = maxOf(
            RUNNING_RULE_MIN_PAGES,
            ceil(pages.size * RUNNING_RULE_PAGE_SHARE).toInt(),
        )
        // A rule that mostly has an aligned partner close by is the edge of a frame.
        val frames = pagesSeen.filter { it.value.first >= required }.filter { (place, _) ->
            var appeared = 0
            var framed = 0
            placesByPage.forEach { placesOnThisPage ->
                val mine = placesOnThisPage[place] ?: return@forEach
                appeared += 1
                if (placesOnThisPage.values.any { other ->
                        val stepdown = abs(other.midY - mine.midY)
                        stepdown in RUNNING_RULE_FRAME_PARTNER_MIN_GAP..RUNNING_RULE_FRAME_PARTNER_MAX_GAP &&
                            abs(other.minX - mine.minX) <= RULE_ALIGN_TOLERANCE && abs(other.maxX - mine.maxX) <= RULE_ALIGN_TOLERANCE
                    }) framed += 1
            }
            // A place is dropped when over half its appearances have an aligned partner 6 to 40
            // points away.
            framed * 2 <= appeared
        }
        return frames.entries
            .sortedWith(
                compareByDescending<Map.Entry<RulePlace, Pair<Int, Box>>> { it.value.first }
                    .thenBy { it.key.midY }.thenBy { it.key.minX }
            )
            .map { it.value.second }
    }

    fun isRunning(rect: Box, running: List<Box>): Boolean {
        if (rect.height > RULE_MAX_THICKNESS) return false
        return running.any {
            // The test rect must be thin and lie within a running rule's extent, with one grid
            // step of slack.
            abs(it.midY - rect.midY) <= RUNNING_RULE_GRID && rect.minX >= it.minX - RUNNING_RULE_GRID &&
                rect.maxX <= it.maxX + RUNNING_RULE_GRID
        }
    }

    private fun Box.transposed(): Box = Box(minY, minX, maxY, maxX)

    /** The vertical counterpart of [runningRules]: only rules spanning at least half of the
     *  page's height are considered. */
    fun runningVerticalRules(pages: List<List<Box>>, boxes: List<Box?>?): List<Box> {
        val tall = pages.mapIndexed { page, rules ->
            val box = boxes?.getOrNull(page)
            // Without a usable page box every rule is kept, since height cannot be judged.
            if (box == null || box.height <= 0f) rules
            else rules.filter { it.height >= box.height * RUNNING_VERTICAL_RULE_MIN_HEIGHT_SHARE }
        }
        return runningRules(
            tall.map { page -> page.map { it.transposed() } },
            boxes?.map { it?.transposed() },
        ).map { it.transposed() }
    }

    fun isRunningVertical(rect: Box, running: List<Box>): Boolean =
        isRunning(rect.transposed(), running.map { it.transposed() })

    /** Indices of each page's rects that are not part of a running vertical rule. */
    fun withoutRunningRules(
        rectsByPage: Map<Int, List<Box>>,
        boxes: Map<Int, Box>,
    ): Map<Int, List<Int>> {
        val pages = rectsByPage.keys.sorted()
        val boxList = pages.map { boxes[it] }
        // Detection uses joined rules, but filtering tests each raw rect. Only thin pieces within
        // a running rule's span are removed.
        val verticals = pages.map { verticalRules(rectsByPage.getValue(it)) }
        val runningVertical = runningVerticalRules(verticals, boxList)
        return pages.associateWith { page ->
            val rects = rectsByPage.getValue(page)
            rects.indices.filter {
                !isRunningVertical(rects[it], runningVertical)
            }
        }
    }

    internal data class RulePlace(val minX: Int, val maxX: Int, val midY: Int) {
        /**
         * Positions are rounded to the grid, here whole points, so small drift between pages still
         * matches.
         */
        constructor(rule: Box) : this(
            (rule.minX / RUNNING_RULE_GRID).roundToInt(),
            (rule.maxX / RUNNING_RULE_GRID).roundToInt(),
            (rule.midY / RUNNING_RULE_GRID).roundToInt(),
        )
    }

    /** Whether the rule lies within the top or bottom margin share of its page; true when the
     *  page's box is unknown or empty. */
    private fun inRunningMargin(boxes: List<Box?>?, rule: Box, page: Int): Boolean {
        val box = boxes?.getOrNull(page) ?: return true
        if (box.height <= 0f) return true
        // Example: page 0..800 puts the margins at 0..96 and 704..800.
        val share = (rule.midY - box.minY) / box.height
        return share in 0f..RUNNING_RULE_MARGIN_SHARE ||
            share in (1f - RUNNING_RULE_MARGIN_SHARE)..1f
    }
}
