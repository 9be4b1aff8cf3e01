package com.bradania.zotero.reading

import com.bradania.mendeley.pdf.TableGrid
import kotlin.math.abs
import com.bradania.mendeley.reading.CaptionLabel

/**
 * Turns caption and graphics geometry into figure and table regions and the blocks that
 * stand for them.
 */
@Suppress("NestedBlockDepth")
internal object DocumentFigureRegions {
    const val MAX_STANDALONE_SCAN_PAGES = 200
    private const val STANDALONE_MIN_WIDTH = 120f
    private const val STANDALONE_MIN_HEIGHT = 60f
    private const val MIN_TABLE_CELL_LINES = 6
    private const val MAX_CELL_MEDIAN_LENGTH = 24
    private const val INTERIOR_MARGIN = 6f
    private const val CAPTION_LINE_HEIGHT_OUTLIER = 2f
    private const val PROSE_MIN_LENGTH = 160
    private const val PROSE_CLEARANCE = 9f
    private const val RUNNING_MEASURE_SHARE = 0.8f
    private const val MIN_FENCED_HEIGHT = 40f
    private const val CAPTION_COPY_MIN_LETTERS = 16
    private const val MIN_FRAME_CELL_LINES = 2
    private const val FRAME_PROSE_MIN_LINES = 3
    private const val FRAME_PROSE_LINE_LENGTH = 50
    private const val FRAME_HEADING_SIZE_RATIO = 1.05f
    private const val MIN_GRID_ROWS = 2
    private const val MIN_GRID_COLUMNS = 2
    private const val CELL_MAX_WORDS = 3
    private const val CAPTION_BIND_MAX_GAP = 320f
    private const val CAPTION_BIND_MAX_SLACK = 3f
    private const val PROSE_MIN_WORDS = 12
    private const val PROSE_FUNCTION_WORD_SHARE = 0.2
    const val HEADING_MIN_LETTERS = 2

    /** Caption geometry per caption block: page, bounding box of its own lines, and label. */
    fun captionGeometry(
        blocks: List<DocumentStructureEstimator.Block>,
        graphics: Map<Int, FigureRegionDetector.PageGraphics> = emptyMap(),
    ): List<FigureRegionDetector.Caption> = blocks.mapNotNull { block ->
        if (block.kind != DocumentStructureEstimator.BlockKind.CAPTION || block.quads.isEmpty()) return@mapNotNull null
        val page = block.quads.first().page
        val lines = block.quads.map { Box.of(it) }
        // The own-line count uses the page's rules only when every line sits on one page. A
        // caption spanning pages keeps all its lines.
        val own = if (block.quads.all { it.page == page }) {
            FigureRegionDetector.captionOwnLineCount(lines, graphics[page]?.rules ?: emptyList())
        } else {
            lines.size
        }
        // The reduce is safe because captionLines never empties a non-empty list. Lines over the
        // height limit survive only by sharing a row with an ordinary line, and if two or more
        // heights exist, at least the median line is ordinary.
        val bbox = captionLines(lines.take(own)).reduce { acc, line -> acc.union(line) }
        FigureRegionDetector.Caption(id = block.id, page = page, bbox = bbox, label = CaptionLabel.fromCaptionText(block.text ?: ""))
    }

    /** Drops lines taller than twice the median line height unless they share a row with
     *  an ordinary line. */
    fun captionLines(lines: List<Box>): List<Box> {
        val heights = lines.map { it.height }.filter { it > 0 }.sorted()
        // With fewer than two positive heights there is no median to compare against, so all lines
        // are kept.
        if (heights.size < 2) return lines
        // This takes the upper median for even counts. Heights 10, 11, 30, 31 give 30, so a line
        // is an outlier only above 60.
        val median = heights[heights.size / 2]
        val ordinary = lines.filter { it.height <= median * CAPTION_LINE_HEIGHT_OUTLIER }
        // A tall line sharing a row with an ordinary line is kept, as is any line of zero height,
        // since zero is never above the limit.
        return lines.filter { it.height <= median * CAPTION_LINE_HEIGHT_OUTLIER || ordinary.any { o -> o.sharedHeight(it) > 0 } }
    }

    /**
     * Widens each captioned region by the figure's own text on its page, excluding the other
     * captions of the page and their regions.
     */
    fun regionsIncludingFigureText(
        regions: Map<String, Box>,
        blocks: List<DocumentStructureEstimator.Block>,
        captions: List<FigureRegionDetector.Caption>,
    ): Map<String, Box> {
        if (regions.isEmpty()) return regions
        val captionsById = captions.associateBy { it.id }
        val bodyLineHeight = bodyLineHeight(blocks)
        val textBlocksByPage = HashMap<Int, MutableList<FigureRegionDetector.TextBlock>>()
        for (block in blocks) {
            if (block.kind != DocumentStructureEstimator.BlockKind.PARAGRAPH &&
                block.kind != DocumentStructureEstimator.BlockKind.UNKNOWN &&
                block.kind != DocumentStructureEstimator.BlockKind.EQUATION
            ) continue
            // Only blocks lying on a single page take part.
            val page = block.quads.map { it.page }.toSet().singleOrNull() ?: continue
            // Each line carries its own text length from the line map. Past the end of the map it
            // falls back to the whole block's length.
            val lines = block.quads.mapIndexed { index, quad ->
                FigureRegionDetector.TextLine(
                    Box.of(quad),
                    if (index < block.lineMap.size) block.lineMap[index].utf16Length else (block.text ?: "").length,
                )
            }
            textBlocksByPage.getOrPut(page) { mutableListOf() }.add(FigureRegionDetector.TextBlock(lines))
        }
        // Starting from a copy keeps the entries of the regions whose caption is unknown, and
        // keeps the insertion order.
        val out = LinkedHashMap(regions)
        for ((captionId, region) in regions) {
            val caption = captionsById[captionId] ?: continue
            // Other captions of the same page and their regions become exclusions, so widening one
            // figure never swallows a neighbouring figure.
            val exclusions = captions
                .filter { it.page == caption.page && it.id != captionId }
                .flatMap { other -> listOfNotNull(other.bbox, regions[other.id]) }
            out[captionId] = FigureRegionDetector.includeFigureText(
                region,
                caption.bbox,
                textBlocksByPage[caption.page] ?: emptyList(),
                exclusions,
                bodyLineHeight,
            )
        }
        return out
    }

    // MARK: Prose fence

    /**
     * Fences figure regions against running prose and the other captions of their page.
     * Regions of tables and algorithms, and regions without a known caption, pass untouched.
     * A figure region whose fence fails is dropped.
     */
    fun fencedFromProse(
        regions: Map<String, Box>,
        blocks: List<DocumentStructureEstimator.Block>,
        captions: List<FigureRegionDetector.Caption>,
    ): Map<String, Box> {
        if (regions.isEmpty()) return regions
        val captionsById = captions.associateBy { it.id }
        val prose = ProseLines(blocks)
        return regions.mapNotNull { (captionId, region) ->
            val caption = captionsById[captionId]
            // Tables and algorithms are laid out as text, so they pass unfenced. Running prose
            // would look like an obstacle inside them.
            if (caption == null || caption.label == CaptionLabel.TABLE || caption.label == CaptionLabel.ALGORITHM) {
                return@mapNotNull captionId to region
            }
            val others = captions.filter { it.page == caption.page && it.id != captionId }.map { it.bbox }
            // Other captions of the page act as obstacles alongside running prose, so a region
            // cannot extend past a neighbouring caption.
            val obstacles = prose.running(caption.page) + others
            // When fencing at full width fails, the region is retried once, clipped to the
            // caption's columns. This keeps a figure whose region spilled sideways into a
            // neighbouring column's prose.
            val fenced = fence(region, caption.bbox, obstacles)
                ?: run {
                    // Retry with the region narrowed to the caption's horizontal extent.
                    val narrow = Box(
                        maxOf(region.minX, caption.bbox.minX),
                        region.minY,
                        minOf(region.maxX, caption.bbox.maxX),
                        region.maxY,
                    )
                    if (narrow.width >= MIN_FENCED_HEIGHT) fence(narrow, caption.bbox, obstacles) else null
                }
            fenced?.let { captionId to it }
        }.toMap()
    }

    private fun fence(region: Box, caption: Box, obstacles: List<Box>): Box? {
        val clearance = PROSE_CLEARANCE
        val minX = minOf(region.minX, caption.minX) - clearance
        val maxX = maxOf(region.maxX, caption.maxX) + clearance
        // Only obstacles within the horizontal span of region and caption (widened by the
        // clearance) that come near the region vertically count. Anything touching the caption is
        // ignored so the caption never fences itself.
        val within = obstacles.filter { o ->
            o.minX >= minX && o.maxX <= maxX &&
                o.maxY > region.minY - clearance && o.minY < region.maxY + clearance &&
                !o.intersects(caption)
        }
        if (within.isEmpty()) return region
        // The edge of the region the caption stands against.
        val anchor = when {
            caption.midY < region.midY -> maxOf(caption.maxY, region.minY)
            caption.midY > region.midY -> minOf(caption.minY, region.maxY)
            else -> caption.midY
        }
        var low = region.minY
        var high = region.maxY
        for (obstacle in within) {
            when {
                // An obstacle starting at or beyond the anchor caps the region from the caption's
                // far side. The clearance keeps a gap of 9 units, so an obstacle at minY 500 caps
                // high at 491.
                obstacle.minY >= anchor -> high = minOf(high, obstacle.minY - clearance)
                // An obstacle ending before the anchor raises the region's low edge to its top
                // plus the clearance. Obstacles on both sides can therefore squeeze the region
                // from both ends.
                obstacle.maxY <= anchor -> low = maxOf(low, obstacle.maxY + clearance)
                else -> return null // the obstacle straddles the anchor
            }
        }
        // A fence that leaves less than 40 units of height is treated as a failure, and the caller
        // drops the region.
        if (high - low < MIN_FENCED_HEIGHT) return null
        return Box(region.minX, low, region.maxX, high)
    }

    /** Median height of the paragraph lines, or null without any. */
    internal fun bodyLineHeight(blocks: List<DocumentStructureEstimator.Block>): Float? = blocks
        .filter { it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH }
        .flatMap { block -> block.quads.map { abs(it.top - it.bottom) }.filter { it > 0 } }
        .let { heights -> if (heights.isEmpty()) null else heights.sorted()[heights.size / 2] }

    /**
     * True when no long paragraph lies wholly inside the region (widened by the prose
     * clearance) with most of its lines set at body size.
     */
    fun clearOfProse(
        region: Box,
        page: Int,
        blocks: List<DocumentStructureEstimator.Block>,
        bodyLineHeight: Float?,
    ): Boolean {
        // A negative inset grows the zone by the clearance on every side.
        val zone = region.inset(-PROSE_CLEARANCE, -PROSE_CLEARANCE)
        // Only a long paragraph lying wholly on this page and inside the zone rules the region
        // out. A paragraph with a line outside does not count.
        return blocks.none { block ->
            block.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH &&
                (block.text ?: "").trim().length > PROSE_MIN_LENGTH &&
                block.quads.isNotEmpty() &&
                block.quads.all { it.page == page && zone.contains(Box.of(it)) } &&
                (
                    bodyLineHeight == null ||
                        block.quads.count { !FigureRegionDetector.isSetSmall(Box.of(it), bodyLineHeight) } * 2 >
                        block.quads.size
                    )
        }
    }

    /**
     * Drops caption blocks repeating the letters and digits of an earlier caption on the same
     * page; mentions of a copy are redirected to the caption that was kept.
     */
    fun withoutCaptionCopies(result: DocumentStructureEstimator.Result): DocumentStructureEstimator.Result {
        val first = HashMap<Pair<Int, String>, String>()
        val copies = HashMap<String, String>()
        for (block in result.blocks) {
            if (block.kind != DocumentStructureEstimator.BlockKind.CAPTION || block.quads.isEmpty()) continue
            // Captions are compared on letters and digits only, lowercased. Copies differing in
            // spacing, punctuation or case still match.
            val key = (block.text ?: "").filter { it.isLetterOrDigit() }.lowercase()
            // Keys under 16 characters are skipped, since short labels alone repeat legitimately.
            if (key.length < CAPTION_COPY_MIN_LETTERS) continue
            // putIfAbsent returns the id already stored for this page and key, so the first
            // caption in block order is kept. Every later one is marked as its copy.
            val kept = first.putIfAbsent(block.quads.first().page to key, block.id) ?: continue
            copies[block.id] = kept
        }
        if (copies.isEmpty()) return result
        val mentions = result.mentions.map { mention ->
            copies[mention.targetBlockId]?.let { kept ->
                DocumentStructureEstimator.Mention(
                    mention.pageIndex, mention.start, mention.length, mention.label,
                    targetBlockId = kept, kind = mention.kind,
                )
            } ?: mention
        }
        return DocumentStructureEstimator.Result(
            blocks = result.blocks.filterNot { copies.containsKey(it.id) },
            outline = result.outline,
            mentions = mentions,
            bodySize = result.bodySize,
            profile = result.profile,
            linkedMarkers = result.linkedMarkers,
        )
    }

    // MARK: Loose caption fallback

    /**
     * Mentions targeting a caption that does not name a float are redirected to a float
     * caption with the same caption key, or dropped when there is none.
     */
    fun mentionsOfFloatsOnly(
        result: DocumentStructureEstimator.Result,
        regionBlocks: List<DocumentStructureEstimator.Block>,
    ): DocumentStructureEstimator.Result {
        // Captions that have a drawn region count as naming a float even when their text alone
        // might not.
        val drawn = regionBlocks.mapNotNullTo(HashSet()) { it.captionBlockId }
        val text = result.blocks.filter {
            it.kind == DocumentStructureEstimator.BlockKind.CAPTION && !CaptionLabel.namesFloat(it.text ?: "", drawn.contains(it.id))
        }
        if (text.isEmpty()) return result
        val textIds = text.mapTo(HashSet()) { it.id }
        val floatByKey = HashMap<String, String>()
        for (block in result.blocks) {
            if (block.kind != DocumentStructureEstimator.BlockKind.CAPTION || block.id in textIds) continue
            // The first float caption in block order wins for a key, so mentions go to the
            // earliest one.
            CaptionLabel.captionKey(block.text ?: "")?.let { floatByKey.putIfAbsent(it, block.id) }
        }
        // A text-only caption with no key, or with no float sharing its key, maps to null. Its
        // mentions are then dropped.
        val floatInstead = text.associate { it.id to CaptionLabel.captionKey(it.text ?: "")?.let(floatByKey::get) }
        return DocumentStructureEstimator.Result(
            blocks = result.blocks,
            outline = result.outline,
            mentions = result.mentions.mapNotNull { mention ->
                if (mention.targetBlockId !in textIds) return@mapNotNull mention
                // Mentions of text-only captions with no float to stand for them are removed
                // rather than left pointing at a non-float.
                val target = floatInstead[mention.targetBlockId] ?: return@mapNotNull null
                DocumentStructureEstimator.Mention(
                    mention.pageIndex, mention.start, mention.length, mention.label,
                    targetBlockId = target, kind = mention.kind,
                )
            },
            bodySize = result.bodySize,
            profile = result.profile,
            linkedMarkers = result.linkedMarkers,
        )
    }

    // MARK: Standalone displays

    /** A caption block whose text names a float. */
    fun isFloatCaption(kind: String, text: String, hasRegion: Boolean): Boolean =
        kind == DocumentStructureEstimator.BlockKind.CAPTION.wire && CaptionLabel.namesFloat(text, hasRegion)

    /**
     * Quads carry top before bottom, so the region's maxY is given as the top edge.
     */
    private fun regionQuad(page: Int, region: Box) =
        DocumentStructureEstimator.Quad(page, region.minX, region.maxY, region.maxX, region.minY)

    // Id from the page and the region's geometry truncated to integers.
    private fun regionId(page: Int, region: Box) =
        "region-p$page-${region.minX.toInt()}-${region.minY.toInt()}-${region.width.toInt()}x${region.height.toInt()}"

    /** One region block per caption that has a region. */
    fun figureBlocks(
        blocks: List<DocumentStructureEstimator.Block>,
        regions: Map<String, Box>,
    ): List<DocumentStructureEstimator.Block> = blocks.mapNotNull { caption ->
        if (caption.kind != DocumentStructureEstimator.BlockKind.CAPTION) return@mapNotNull null
        val region = regions[caption.id] ?: return@mapNotNull null
        val anchor = caption.quads.firstOrNull() ?: return@mapNotNull null
        DocumentStructureEstimator.Block(
            id = regionId(anchor.page, region),
            kind = if (CaptionLabel.fromCaptionText(caption.text ?: "") == CaptionLabel.TABLE) {
                DocumentStructureEstimator.BlockKind.TABLE
            } else {
                DocumentStructureEstimator.BlockKind.FIGURE
            },
            text = null,
            quads = listOf(regionQuad(anchor.page, region)),
            sectionId = caption.sectionId,
            readingOrder = caption.readingOrder,
            lineMap = emptyList(),
            captionBlockId = caption.id,
        )
    }

    /**
     * Blocks for uncaptioned graphics regions that are large enough, clear of prose and
     * whose interior is accepted.
     */
    fun standaloneBlocks(
        blocks: List<DocumentStructureEstimator.Block>,
        leftovers: Map<Int, List<Box>>,
    ): List<DocumentStructureEstimator.Block> {
        val out = mutableListOf<DocumentStructureEstimator.Block>()
        // The body line height is computed only if some region passes the size check.
        val bodyHeight: Float? by lazy { bodyLineHeight(blocks) }
        // Pages are visited in ascending order so the output order is stable, whatever the map's
        // order.
        for ((page, clusters) in leftovers.toSortedMap()) {
            for (region in clusters) {
                if (region.width < STANDALONE_MIN_WIDTH || region.height < STANDALONE_MIN_HEIGHT) continue
                if (!clearOfProse(region, page, blocks, bodyHeight)) continue
                val interior = assessInterior(region, page, blocks) ?: continue
                out += DocumentStructureEstimator.Block(
                    id = regionId(page, region),
                    kind = if (interior.isTable) DocumentStructureEstimator.BlockKind.TABLE else DocumentStructureEstimator.BlockKind.FIGURE,
                    text = null,
                    quads = listOf(regionQuad(page, region)),
                    sectionId = interior.sectionId,
                    readingOrder = interior.readingOrder,
                    lineMap = emptyList(),
                    captionBlockId = null,
                )
            }
        }
        return out
    }

    /**
     * Rule frames per page not already claimed by a caption's region or a standalone
     * figure, as found by [FigureRegionDetector.uncaptionedRuleFrames].
     */
    fun unclaimedRuleFrames(
        graphics: Map<Int, FigureRegionDetector.PageGraphics>,
        captions: List<FigureRegionDetector.Caption>,
        regions: Map<String, Box>,
        standalone: List<DocumentStructureEstimator.Block>,
    ): Map<Int, List<Box>> {
        val claimed = HashMap<Int, MutableList<Box>>()
        // Only captions with a region claim space, on the caption's page.
        for (caption in captions) regions[caption.id]?.let { claimed.getOrPut(caption.page) { mutableListOf() }.add(it) }
        for (figure in standalone) {
            // Standalone tables do not claim their frame, so a rule frame around such a table
            // stays available. It can become a table block here and then take that block's id
            // through keepingIdentities.
            if (figure.kind != DocumentStructureEstimator.BlockKind.FIGURE) continue
            val quad = figure.quads.firstOrNull() ?: continue
            claimed.getOrPut(quad.page) { mutableListOf() }.add(Box.of(quad))
        }
        val frames = HashMap<Int, List<Box>>()
        for ((page, pageGraphics) in graphics) {
            if (pageGraphics.joinedRules.isEmpty()) continue
            val found = FigureRegionDetector.uncaptionedRuleFrames(
                pageGraphics.joinedRules,
                claimed[page] ?: emptyList(),
                captions.filter { it.page == page }.map { it.bbox },
            )
            if (found.isNotEmpty()) frames[page] = found
        }
        return frames
    }

    /** Table blocks for uncaptioned frames whose interior reads as table cells. */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun uncaptionedTableBlocks(
        blocks: List<DocumentStructureEstimator.Block>,
        frames: Map<Int, List<Box>>,
        isListing: (DocumentStructureEstimator.Block) -> Boolean = { false },
    ): List<DocumentStructureEstimator.Block> {
        if (frames.isEmpty()) return emptyList()
        val out = mutableListOf<DocumentStructureEstimator.Block>()
        val bodyTypeSize = bodyTypeSize(blocks)
        for ((page, regions) in frames.toSortedMap()) {
            for (region in regions) {
                // A frame is kept only when every block touching its interior passes the table
                // checks.
                val interior = assessTableFrame(region, page, blocks, bodyTypeSize, isListing) ?: continue
                out += DocumentStructureEstimator.Block(
                    id = "table-p$page-${region.minX.toInt()}-${region.minY.toInt()}-${region.width.toInt()}x${region.height.toInt()}",
                    kind = DocumentStructureEstimator.BlockKind.TABLE,
                    text = null,
                    quads = listOf(regionQuad(page, region)),
                    sectionId = interior.sectionId,
                    readingOrder = interior.readingOrder,
                    lineMap = emptyList(),
                    captionBlockId = null,
                )
            }
        }
        return out
    }

    /** At least two columns, and at least two rows holding two or more non-empty cells. */
    fun readsAsTable(grid: TableGrid): Boolean {
        if (grid.columns < MIN_GRID_COLUMNS) return false
        // A row needs two or more non-empty cells to count. A header row spread across one cell
        // does not make a table.
        return grid.rows.count { row -> row.count { it.isNotEmpty() } >= 2 } >= MIN_GRID_ROWS
    }

    /** Rows joined by newlines, cells by tabs. */
    fun tableText(grid: TableGrid): String = grid.rows.joinToString("\n") { it.joinToString("\t") }

    /**
     * The upper median of the paragraph font sizes, ignoring missing and non-positive sizes.
     */
    private fun bodyTypeSize(blocks: List<DocumentStructureEstimator.Block>): Float? = blocks
        .filter { it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH }
        .flatMap { block -> block.lineMap.mapNotNull { it.fontSize } }
        .filter { it > 0 }
        .sorted()
        .let { sizes -> if (sizes.isEmpty()) null else sizes[sizes.size / 2] }

    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    private fun assessTableFrame(
        region: Box,
        page: Int,
        blocks: List<DocumentStructureEstimator.Block>,
        bodyTypeSize: Float?,
        isListing: (DocumentStructureEstimator.Block) -> Boolean,
    ): Interior? {
        // The frame is grown by 6 units so lines touching the rules still count as inside.
        val expanded = region.inset(-INTERIOR_MARGIN, -INTERIOR_MARGIN)
        var lineCount = 0
        val orders = mutableListOf<Int>()
        var anchor: Pair<Int, String?>? = null
        for (block in blocks) {
            if (block.kind == DocumentStructureEstimator.BlockKind.HEADER_FOOTER ||
                block.kind == DocumentStructureEstimator.BlockKind.FIGURE ||
                block.kind == DocumentStructureEstimator.BlockKind.TABLE
            ) continue
            val onPage = block.quads.filter { it.page == page }
            val inside = onPage.filter { expanded.contains(Box.of(it)) }
            if (inside.isEmpty()) continue
            // A block with lines both inside and outside the frame fails the whole frame unless it
            // is a cell paragraph running on into a note below.
            if (inside.size != onPage.size) {
                // A block only partly inside the frame is allowed only as a paragraph
                // that runs on below the frame as a table note.
                if (block.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH && runsOnBelow(block, page, region, expanded)) {
                    // accepted
                } else {
                    return null
                }
            } else if (!standsInATable(block, bodyTypeSize, isListing)) {
                return null
            }
            lineCount += inside.size
            orders += block.readingOrder
            if (anchor == null || block.readingOrder < anchor.first) anchor = block.readingOrder to block.sectionId
        }
        // With no block inside the frame, there is nothing to anchor the table in reading order,
        // so the frame is rejected.
        val content = anchor ?: return null
        // At least two interior lines are needed, so one stray line does not make a table.
        if (lineCount < MIN_FRAME_CELL_LINES) return null
        // The reading order is the lowest order of any interior block, and the section comes from
        // that same block.
        return Interior(isTable = true, readingOrder = orders.minOrNull() ?: content.first, sectionId = content.second)
    }

    private fun standsInATable(
        block: DocumentStructureEstimator.Block,
        bodyTypeSize: Float?,
        isListing: (DocumentStructureEstimator.Block) -> Boolean,
    ): Boolean = when (block.kind) {
        // A caption or reference inside a frame means the frame is not a table body.
        DocumentStructureEstimator.BlockKind.CAPTION, DocumentStructureEstimator.BlockKind.REFERENCE -> false
        // A heading without a word stands in a table; one with a word only when it is
        // neither set larger than body type nor numbered like a section.
        DocumentStructureEstimator.BlockKind.HEADING -> !headingHoldsAWord(block.text ?: "") || run {
            val sizeMax = block.lineMap.mapNotNull { it.fontSize }.maxOrNull()
            // A heading counts as larger only above 1.05 times the body size. Without either size
            // it counts as not larger.
            val larger = bodyTypeSize != null && sizeMax != null && sizeMax > bodyTypeSize * FRAME_HEADING_SIZE_RATIO
            !larger && DocumentStructureEstimator.numberedHeadingDepth(block.text ?: "") == null
        }
        DocumentStructureEstimator.BlockKind.PARAGRAPH -> when {
            isListing(block) -> false
            // Long paragraphs that read as prose are body text, not cells.
            isProseLength(block.text) && readsAsProse(block.text ?: "") -> false
            // Few lines, or short lines, read as cells.
            else -> block.lineMap.map { it.utf16Length }.sorted().let { it.size < FRAME_PROSE_MIN_LINES || it[it.size / 2] < FRAME_PROSE_LINE_LENGTH }
        }
        else -> true
    }

    /**
     * True when the paragraph's leading lines inside the frame are short cells and the rest,
     * opening with a table note, lies outside and below the frame.
     */
    private fun runsOnBelow(
        block: DocumentStructureEstimator.Block,
        page: Int,
        frame: Box,
        expanded: Box,
    ): Boolean {
        val text = block.text ?: return false
        // Line text is taken from the line map by quad index, so the two must line up one to one.
        if (block.lineMap.size != block.quads.size) return false
        val lines = block.quads.indices.filter { block.quads[it].page == page }
        val inside = lines.map { expanded.contains(Box.of(block.quads[it])) }
        val firstOut = inside.indexOf(false)
        // The inside lines must come first and be followed only by outside lines. Zero leading
        // inside lines, or a return inside after leaving, fails.
        if (firstOut <= 0 || inside.subList(firstOut, inside.size).contains(true)) return false
        for (index in lines.subList(0, firstOut)) {
            val cell = lineText(block, text, index) ?: return false
            // Each leading line inside may hold at most three words, like a table cell.
            if (cell.split(Regex("\\s+")).count { it.isNotEmpty() } > CELL_MAX_WORDS) return false
        }
        val note = lineText(block, text, lines[firstOut]) ?: return false
        if (!opensATableNote(note)) return false
        // A note sits wholly below the frame's edge.
        return lines.subList(firstOut, lines.size)
            .all { Box.of(block.quads[it]).maxY <= frame.minY + INTERIOR_MARGIN }
    }

    /**
     * A table note opens with "Note", a footnote marker, or a lowercase letter followed by
     * whitespace or a capital.
     */
    fun opensATableNote(line: String): Boolean {
        val text = line.trimStart()
        // Text opening with "Note", including "Notes", or with a footnote marker counts as a note.
        if (text.startsWith("Note") || FootnoteMarker.opening(text) != null) return true
        val first = text.firstOrNull() ?: return false
        if (!first.isLetter() || !first.isLowerCase()) return false
        val next = text.getOrNull(1) ?: return false
        // A single lowercase letter followed by a space or a capital, such as "a Mean" or "bHigh",
        // reads as a note marker. Plain lowercase words such as "and" do not.
        return next.isWhitespace() || next.isUpperCase()
    }

    private fun lineText(block: DocumentStructureEstimator.Block, text: String, index: Int): String? {
        val line = block.lineMap[index]
        // Returns null when the line map points outside the text, so a mismatched map fails the
        // check rather than throwing.
        if (line.blockTextOffset < 0 || line.blockTextOffset + line.utf16Length > text.length) return null
        return text.substring(line.blockTextOffset, line.blockTextOffset + line.utf16Length)
    }

    /**
     * Binds each table frame to the nearest free table caption starting at the frame's maxY
     * edge, when no other caption and no prose lies between them; the bound region is written
     * into [regions]. Returns the frames that stay without a caption.
     */
    fun bindingFramesToCaptionsAbove(
        tables: List<DocumentStructureEstimator.Block>,
        captions: List<FigureRegionDetector.Caption>,
        regions: MutableMap<String, Box>,
        blocks: List<DocumentStructureEstimator.Block>,
    ): List<DocumentStructureEstimator.Block> {
        if (tables.isEmpty()) return emptyList()
        val unbound = mutableListOf<DocumentStructureEstimator.Block>()
        for (table in tables) {
            val quad = table.quads.firstOrNull() ?: continue
            val page = quad.page
            val frame = Box.of(quad)
            val candidates = captions.filter { caption ->
                caption.page == page &&
                    caption.label == CaptionLabel.TABLE &&
                    regions[caption.id] == null &&
                    caption.bbox.minY >= frame.maxY - CAPTION_BIND_MAX_SLACK &&
                    caption.bbox.minY - frame.maxY <= CAPTION_BIND_MAX_GAP &&
                    caption.bbox.sharedWidth(frame) > 0
            }
            // The lowest candidate, the one closest to the frame, is chosen. Ties break on id so
            // the choice stays stable.
            val caption = candidates.sortedWith(compareBy({ it.bbox.minY }, { it.id })).firstOrNull()
            if (caption == null) {
                unbound += table
                continue
            }
            // The band spans from the frame's top to the caption's bottom and covers both
            // horizontally. Other captions and prose lines are tested by their centres.
            val between = Box(
                minOf(frame.minX, caption.bbox.minX),
                frame.maxY,
                maxOf(frame.maxX, caption.bbox.maxX),
                frame.maxY + maxOf(caption.bbox.minY - frame.maxY, 0f),
            )
            val anotherCaption = captions.any { it.id != caption.id && it.page == page && between.holds(it.bbox) }
            val proseBetween = blocks.any { block ->
                block.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH &&
                    isProseLength(block.text) && readsAsProse(block.text ?: "") &&
                    block.quads.any {
                        it.page == page && between.holds(Box.of(it))
                    }
            }
            if (anotherCaption || proseBetween) {
                unbound += table
            } else {
                // The bound region runs from the frame's bottom up to the caption's bottom edge.
                // Writing it into regions makes this caption unavailable to later frames.
                regions[caption.id] = Box(frame.minX, frame.minY, frame.maxX, maxOf(caption.bbox.minY, frame.maxY))
            }
        }
        return unbound
    }

    // Whether the centre of [box] lies inside this box.
    private fun Box.holds(box: Box): Boolean = containsPoint(
        this,
        (box.minX + box.maxX) / 2,
        (box.minY + box.maxY) / 2,
    )

    /**
     * The bounds are half open, so a centre on the max edge falls outside.
     */
    private fun containsPoint(box: Box, x: Float, y: Float): Boolean =
        x >= box.minX && x < box.maxX && y >= box.minY && y < box.maxY

    /**
     * A table frame overlapping a standalone table on the same page by more than half of the
     * larger area takes that block's id.
     */
    fun keepingIdentities(
        standalone: List<DocumentStructureEstimator.Block>,
        tables: List<DocumentStructureEstimator.Block>,
    ): List<DocumentStructureEstimator.Block> = tables.map { table ->
        val quad = table.quads.firstOrNull() ?: return@map table
        val frame = Box.of(quad)
        val same = standalone.firstOrNull { block ->
            val other = block.quads.firstOrNull()
            block.kind == DocumentStructureEstimator.BlockKind.TABLE && other != null && other.page == quad.page &&
                Box.of(other).let { region ->
                    val width = region.sharedWidth(frame)
                    val height = region.sharedHeight(frame)
                    // Overlap must exceed half the larger of the two areas. A small frame inside a
                    // big standalone table does not inherit its id.
                    width >= 0 && height >= 0 && width * height > maxOf(region.area, frame.area) / 2
                }
        }
        same?.let { table.copying(it.id) } ?: table
    }

    /** Drops standalone tables that one of the page's frames covers by more than half. */
    fun droppingTablePieces(
        standalone: List<DocumentStructureEstimator.Block>,
        frames: Map<Int, List<Box>>,
    ): List<DocumentStructureEstimator.Block> {
        if (frames.isEmpty()) return standalone
        return standalone.filter { block ->
            val quad = block.quads.firstOrNull()
            if (block.kind != DocumentStructureEstimator.BlockKind.TABLE || quad == null) return@filter true
            val piece = Box.of(quad)
            val list = frames[quad.page] ?: emptyList()
            // The standalone table is dropped when any frame on its page covers more than half of
            // it, since the frame table then stands for it.
            list.none { FigureRegionDetector.coversMoreThanHalf(it, piece) }
        }
    }

    // Common English function words; their share tells prose from cell text.
    internal val FUNCTION_WORDS: Set<String> = """
        the of and a an to in is are was were be been being for with on that this these those by as at from we our
        it its which or not can has have had than then if where when such each let all any into between using also
        both only there their they but so however thus here while whose whom who what how more most other same some
    """.trim().split(Regex("\\s+")).toSet()

    private fun isProseLength(text: String?): Boolean =
        SwiftText.trim(text ?: "", SwiftText::isWhitespaceOrNewline).length > PROSE_MIN_LENGTH

    fun readsAsProse(text: String): Boolean {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.size < PROSE_MIN_WORDS) return false
        // Surrounding punctuation is stripped before lookup, so "the," and "(of" count.
        val function = words.count {
            it.lowercase().trim('.', ',', ';', ':', '(', ')', '[', ']') in FUNCTION_WORDS
        }
        // At least a fifth of the words must be function words. For example, 3 of 12 words gives
        // 0.25 and reads as prose.
        return function.toDouble() / words.size >= PROSE_FUNCTION_WORD_SHARE
    }

    /** True when the text holds at least two letters. */
    fun headingHoldsAWord(text: String): Boolean =
        text.codePoints().filter { isSwiftLetter(it) }.limit(2).count() >= HEADING_MIN_LETTERS.toLong()

    // MARK: Standalone tables - interior

    /**
     * Classifies a standalone region by the text inside it: rejected when a reference or a
     * worded heading lies inside; a figure when no body text lies inside, anchored to the
     * nearest preceding flow; a table when it holds many short cell lines; rejected otherwise.
     */
    @Suppress("CyclomaticComplexMethod", "CyclomaticComplexMethod")
    private fun assessInterior(
        region: Box,
        page: Int,
        blocks: List<DocumentStructureEstimator.Block>,
    ): Interior? {
        val expanded = region.inset(-INTERIOR_MARGIN, -INTERIOR_MARGIN)
        val cellLengths = mutableListOf<Int>()
        val interiorOrders = mutableListOf<Int>()
        var interiorSection: Pair<Int, String?>? = null
        var nearestAbove: Pair<Int, String?>? = null // latest body text above the region
        var flowAbove: Pair<Int, String?>? = null // latest text of any kind above the region
        var preceding: Pair<Int, String?>? = null // latest block on an earlier page

        fun later(
            current: Pair<Int, String?>?,
            block: DocumentStructureEstimator.Block,
        ): Pair<Int, String?> = if (current == null || block.readingOrder > current.first) {
            block.readingOrder to block.sectionId
        } else {
            current
        }

        for (block in blocks) {
            if (block.kind == DocumentStructureEstimator.BlockKind.HEADER_FOOTER ||
                block.kind == DocumentStructureEstimator.BlockKind.FIGURE ||
                block.kind == DocumentStructureEstimator.BlockKind.TABLE
            ) {
                continue
            }
            val prose = when (block.kind) {
                DocumentStructureEstimator.BlockKind.REFERENCE, DocumentStructureEstimator.BlockKind.HEADING -> {
                    // A reference, or a heading holding a word, inside the region rules it out.
                    if (block.kind == DocumentStructureEstimator.BlockKind.REFERENCE || headingHoldsAWord(block.text ?: "")) {
                        // Only references and headings holding a word reject the region. Heading
                        // lines without a word, such as numbers, are ignored.
                        if (block.quads.any { it.page == page && expanded.contains(Box.of(it)) }) return null
                    }
                    false
                }
                DocumentStructureEstimator.BlockKind.PARAGRAPH,
                DocumentStructureEstimator.BlockKind.EQUATION,
                DocumentStructureEstimator.BlockKind.UNKNOWN -> true
                else -> false
            }
            block.quads.forEachIndexed { index, quad ->
                if (quad.page < page) {
                    preceding = later(
                        preceding,
                        block,
                    )
                }
                if (quad.page != page) return@forEachIndexed
                val rect = Box.of(quad)
                if (!prose) {
                    // Larger y is higher, so rect.minY at or above region.maxY means the line lies
                    // above the region.
                    if (!expanded.contains(rect) && rect.minY >= region.maxY) {
                        flowAbove = later(flowAbove, block)
                    }
                    return@forEachIndexed
                }
                if (expanded.contains(rect)) {
                    val cell = block.lineMap.getOrNull(index)
                    // Without a line map entry, the block's whole text length stands in for the
                    // line.
                    cellLengths += cell?.utf16Length ?: (block.text ?: "").length
                    interiorOrders += block.readingOrder
                    // Keeps the interior block with the lowest reading order as the section
                    // source.
                    if (interiorSection?.let { block.readingOrder < it.first } != false) {
                        interiorSection = block.readingOrder to block.sectionId
                    }
                } else if (rect.minY >= region.maxY) {
                    nearestAbove = later(nearestAbove, block)
                    flowAbove = later(flowAbove, block)
                }
            }
        }
        if (cellLengths.isEmpty()) {
            // Without interior text, the region takes its place after the nearest preceding flow.
            val anchor = nearestAbove ?: flowAbove ?: preceding
            return Interior(isTable = false, readingOrder = anchor?.first ?: 0, sectionId = anchor?.second)
        }
        val median = cellLengths.sorted()[cellLengths.size / 2]
        // A table needs at least six interior lines with an upper-median length of at most 24.
        // Anything else with interior text is rejected.
        if (cellLengths.size >= MIN_TABLE_CELL_LINES && median <= MAX_CELL_MEDIAN_LENGTH) {
            return Interior(
                isTable = true,
                readingOrder = interiorOrders.minOrNull() ?: interiorSection?.first ?: 0,
                sectionId = interiorSection?.second,
            )
        }
        return null
    }

    private class Interior(
        val isTable: Boolean,
        val readingOrder: Int,
        val sectionId: String?,
    )

    /**
     * Lines of running body text per page: paragraphs with at least three lines on the page
     * of which two or more span most of the body measure and are not set small.
     */
    private class ProseLines(private val blocks: List<DocumentStructureEstimator.Block>) {
        private val bodyLineHeight = DocumentFigureRegions.bodyLineHeight(blocks)
        /**
         * The measure is the upper median width of the lines of long paragraphs. With no such
         * lines, no page has running prose.
         */
        private val measure: Float? = blocks
            .filter { it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH && (it.text ?: "").trim().length > PROSE_MIN_LENGTH }
            .flatMap { it.quads }
            .map { abs(it.right - it.left) }
            .filter { it > 0 }
            .sorted()
            .let { if (it.isEmpty()) null else it[it.size / 2] }
        private val byPage = HashMap<Int, List<Box>>()

        /**
         * Each page is computed once and cached.
         */
        fun running(page: Int): List<Box> = byPage.getOrPut(page) {
            val m = measure ?: return@getOrPut emptyList()
            blocks
                .filter { it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH }
                .map { block -> block.quads.filter { it.page == page }.map { Box.of(it) } }
                .filter { lines ->
                    lines.size >= 3 &&
                        lines.count { line ->
                            line.width >= m * RUNNING_MEASURE_SHARE &&
                                (bodyLineHeight == null || !FigureRegionDetector.isSetSmall(line, bodyLineHeight))
                        } >= 2
                }
                .flatten()
        }
    }
}
