package com.bradania.mendeley.reading

import com.bradania.mendeley.reading.DocumentStructureEstimator.Block
import com.bradania.mendeley.reading.DocumentStructureEstimator.BlockKind
import com.bradania.mendeley.reading.DocumentStructureEstimator.Mention
import kotlin.math.abs

/**
 * The figure-region stage: figure/table [Block]s for captioned regions, standalone captionless
 * regions, and demotion of captions that name no float.
 */
object DocumentFigureRegions {

    /** The most pages the standalone-region scan covers. */
    const val MAX_STANDALONE_SCAN_PAGES = 200

    /**
     * Caption geometry pulled from the estimated blocks, in document order. A caption with no
     * quads has no bbox and no page, so it cannot anchor a figure region.
     */
    fun captionGeometry(blocks: List<Block>): List<FigureRegionDetector.Caption> =
        blocks.mapNotNull { block ->
            if (block.kind != BlockKind.CAPTION || block.quads.isEmpty()) return@mapNotNull null
            // The caption's page is taken from its first quad, while its box is the union of all
            // of its quads, even any that fall on other pages.
            FigureRegionDetector.Caption(
                id = block.id,
                page = block.quads[0].page,
                bbox = block.quads.map { Box.of(it) }.reduce { a, b -> a.union(b) },
                label = CaptionLabel.fromCaptionText(block.text ?: ""),
            )
        }

    /**
     * Widen each caption's figure region to take in the nearby text that belongs to the figure,
     * keeping clear of the other captions on the same page and of their regions. Regions whose
     * caption is not found are left as they are; an empty [regions] is returned unchanged.
     */
    fun regionsIncludingFigureText(
        regions: Map<String, Box>,
        blocks: List<Block>,
    ): Map<String, Box> {
        if (regions.isEmpty()) return regions
        val captions = captionGeometry(blocks)
        val byId = captions.associateBy { it.id }
        val bodyHeight = blocks
            .filter { it.kind == BlockKind.PARAGRAPH }
            .flatMap { block -> block.quads.map { abs(it.top - it.bottom) }.filter { it > 0f } }
            .let { heights -> if (heights.isEmpty()) null else heights.sorted()[heights.size / 2] }
        // Paragraph, equation and unknown blocks lying on a single page, grouped by page: the
        // text a region may take in.
        val textBlocksByPage = HashMap<Int, MutableList<FigureRegionDetector.TextBlock>>()
        for (block in blocks) {
            if (block.kind != BlockKind.PARAGRAPH &&
                block.kind != BlockKind.UNKNOWN &&
                block.kind != BlockKind.EQUATION
            ) {
                continue
            }
            // A block whose quads fall on more than one page, or that has no quads, belongs to no
            // single page and is left out.
            val page = block.quads.map { it.page }.toSet().singleOrNull() ?: continue
            textBlocksByPage.getOrPut(page) { mutableListOf() }.add(
                FigureRegionDetector.TextBlock(
                    block.quads.mapIndexed { index, quad ->
                        FigureRegionDetector.TextLine(
                            rect = Box.of(quad),
                            length = block.lineMap.getOrNull(index)?.utf16Length
                                ?: (block.text ?: "").length,
                        )
                    },
                ),
            )
        }
        // The widening reads the caption boxes and regions from the original map, so one caption's
        // widened region never affects how another region is widened in the same pass.
        return regions.toMutableMap().also { out ->
            for ((id, region) in regions) {
                val caption = byId[id] ?: continue
                // Every other caption on the page, and its region if it has one, is kept out of
                // this region.
                val captionBoxes = captions
                    .filter { it.page == caption.page && it.id != id }
                    .flatMap { other -> listOfNotNull(other.bbox, regions[other.id]) }
                out[id] = FigureRegionDetector.includeFigureText(
                    region, caption.bbox, textBlocksByPage[caption.page] ?: emptyList(),
                    captionBoxes, bodyHeight,
                )
            }
        }
    }

    /**
     * "Float captions only" handling: captions that don't name a float are demoted to
     * paragraphs. A mention pointing at a demoted caption is retargeted to the first remaining
     * caption with the same caption key, or dropped if there is none. No-op when nothing was
     * demoted.
     */
    fun floatCaptionsOnly(
        result: DocumentStructureEstimator.Result,
        regionBlocks: List<Block>,
    ): DocumentStructureEstimator.Result {
        // A caption counts as drawn when some region block points back to it. This feeds the check
        // for whether the caption names a float.
        val drawn = regionBlocks.mapNotNullTo(HashSet()) { it.captionBlockId }
        val strip = result.blocks.filter {
            it.kind == BlockKind.CAPTION && !CaptionLabel.namesFloat(it.text ?: "", drawn.contains(it.id))
        }
        if (strip.isEmpty()) return result
        val stripIds = strip.mapTo(HashSet()) { it.id }

        // The first remaining caption per caption key, to retarget each demoted caption's mentions to.
        val floatByKey = HashMap<String, String>()
        for (block in result.blocks) {
            if (block.kind != BlockKind.CAPTION || block.id in stripIds) continue
            val key = CaptionLabel.captionKey(block.text ?: "") ?: continue
            // Only the first caption in block order is kept for each key, so every retargeted
            // mention goes to that one caption.
            floatByKey.putIfAbsent(key, block.id)
        }
        val floatInstead = strip.associate { block ->
            block.id to CaptionLabel.captionKey(block.text ?: "")?.let { floatByKey[it] }
        }

        val blocks = result.blocks.map { block ->
            if (block.id !in stripIds) block
            else Block(
                id = block.id, kind = BlockKind.PARAGRAPH, text = block.text,
                quads = block.quads, sectionId = block.sectionId,
                readingOrder = block.readingOrder, lineMap = block.lineMap,
                captionBlockId = block.captionBlockId, inlineMath = block.inlineMath,
            )
        }
        val mentions = result.mentions.mapNotNull { mention ->
            if (mention.targetBlockId !in stripIds) mention
            else floatInstead[mention.targetBlockId]?.let {
                Mention(mention.pageIndex, mention.start, mention.length, mention.label, it)
            } // no remaining caption with that key -> the mention is dropped
        }
        return DocumentStructureEstimator.Result(blocks, result.outline, mentions, result.bodySize)
    }

    /** A quad spanning [region] on [page], used as a region block's anchor. */
    private fun regionQuad(page: Int, region: Box): DocumentStructureEstimator.Quad =
        DocumentStructureEstimator.Quad(
            page = page, left = region.minX, top = region.maxY,
            right = region.maxX, bottom = region.minY,
        )

    /** A block id built from the page and the region's truncated geometry. */
    private fun regionId(page: Int, region: Box): String =
        "region-p$page-" +
            "${region.minX.toInt()}-${region.minY.toInt()}-" +
            "${region.width.toInt()}x${region.height.toInt()}"

    /**
     * Figure/table blocks for the detected regions, one per caption with a region. A caption
     * labelled as a table yields a table block, any other a figure block.
     */
    fun figureBlocks(
        blocks: List<Block>,
        regions: Map<String, Box>,
    ): List<Block> = blocks.mapNotNull { block ->
        if (block.kind != BlockKind.CAPTION) return@mapNotNull null
        val region = regions[block.id] ?: return@mapNotNull null
        // A caption with no quads has no page, so it gets no figure block even if it has a region.
        val anchor = block.quads.firstOrNull() ?: return@mapNotNull null
        Block(
            id = regionId(anchor.page, region),
            kind = if (CaptionLabel.fromCaptionText(block.text ?: "") == CaptionLabel.TABLE)
                BlockKind.TABLE
            else BlockKind.FIGURE,
            text = null,
            quads = listOf(regionQuad(anchor.page, region)),
            sectionId = block.sectionId,
            readingOrder = block.readingOrder,
            lineMap = emptyList(),
            captionBlockId = block.id,
        )
    }

    /** The smallest width a leftover region needs to become a standalone block. */
    private const val STANDALONE_MIN_WIDTH = 120f
    /** The smallest height a leftover region needs to become a standalone block. */
    private const val STANDALONE_MIN_HEIGHT = 60f

    /**
     * The fewest interior lines a captionless table may have, and the median line length
     * above which a region is prose rather than a grid.
     */
    private const val MIN_TABLE_CELL_LINES = 6
    private const val MAX_CELL_MEDIAN_LENGTH = 24

    /** Page-unit slack when deciding whether a line lies inside a region. */
    private const val INTERIOR_MARGIN = 6f

    /**
     * A figure (or captionless table) block for every leftover region, by page, that is large
     * enough and that [assessInterior] accepts. Multiple leftovers on a page are allowed and
     * each gets its own block.
     */
    fun standaloneBlocks(
        blocks: List<Block>,
        leftovers: Map<Int, List<Box>>,
    ): List<Block> = buildList {
        // The pages are walked in ascending order, so the output is ordered by page. Within a page
        // the clusters keep their given order.
        for ((page, clusters) in leftovers.toSortedMap()) {
            for (region in clusters) {
                if (region.width < STANDALONE_MIN_WIDTH ||
                    region.height < STANDALONE_MIN_HEIGHT
                ) continue
                val decision = assessInterior(region, page, blocks) ?: continue
                add(
                    Block(
                        id = regionId(page, region),
                        kind = if (decision.isTable) BlockKind.TABLE else BlockKind.FIGURE,
                        text = null,
                        quads = listOf(regionQuad(page, region)),
                        sectionId = decision.sectionId,
                        readingOrder = decision.readingOrder,
                        lineMap = emptyList(),
                        captionBlockId = null,
                    ),
                )
            }
        }
    }

    private class Interior(
        val isTable: Boolean,
        val readingOrder: Int,
        val sectionId: String?,
    )

    /**
     * Classify one leftover region from the lines inside and above it.
     *
     * With no prose line inside, the region is a figure, placed after the latest prose block
     * above it on the page, else the latest other text above it, else the latest block on an
     * earlier page. With enough short prose lines inside, it is a table placed at the earliest
     * of them. Otherwise it reads as text and yields null, as it does when a heading or
     * reference line lies inside it.
     */
    private fun assessInterior(
        region: Box,
        page: Int,
        blocks: List<Block>,
    ): Interior? {
        /**
         * A negative inset grows the region by the margin on every side, so a line that pokes up
         * to 6 units past the region's edges still counts as inside it.
         */
        val interior = region.inset(-INTERIOR_MARGIN, -INTERIOR_MARGIN)
        val lengths = mutableListOf<Int>()
        val interiorOrders = mutableListOf<Int>()
        var interiorSection: Pair<Int, String?>? = null
        var nearestAbove: Pair<Int, String?>? = null
        var flowAbove: Pair<Int, String?>? = null
        var preceding: Pair<Int, String?>? = null
        // Keeps whichever of the two comes later in reading order.
        fun laterIn(target: Pair<Int, String?>?, block: Block): Pair<Int, String?> =
            if (target == null || block.readingOrder > target.first) {
                block.readingOrder to block.sectionId
            } else {
                target
            }
        for (block in blocks) {
            // Headers, footers and existing figure/table blocks neither anchor nor veto.
            if (block.kind == BlockKind.HEADER_FOOTER ||
                block.kind == BlockKind.FIGURE || block.kind == BlockKind.TABLE
            ) {
                continue
            }
            val prose = when (block.kind) {
                BlockKind.PARAGRAPH, BlockKind.EQUATION, BlockKind.UNKNOWN -> true
                BlockKind.HEADING, BlockKind.REFERENCE -> {
                    // A heading or reference line inside the region marks it as running text, so
                    // the region yields no block at all. This check runs before any anchor is
                    // recorded, so one such line rejects the region whatever the order of the
                    // blocks.
                    if (block.quads.any { it.page == page && interior.contains(Box.of(it)) }) return null
                    false
                }
                else -> false
            }
            for ((i, quad) in block.quads.withIndex()) {
                // A block that spans pages counts as preceding through any quad on an earlier
                // page, even if it also has lines on this page.
                if (quad.page < page) {
                    preceding = laterIn(preceding, block)
                }
                if (quad.page != page) continue
                val box = Box.of(quad)
                if (!prose) {
                    // In page coordinates a larger Y is higher up the page, so a line whose bottom
                    // is at or above the region's top edge lies wholly above the region.
                    if (!interior.contains(box) && box.minY >= region.maxY) {
                        flowAbove = laterIn(flowAbove, block)
                    }
                    continue
                }
                if (interior.contains(box)) {
                    lengths += block.lineMap.getOrNull(i)?.utf16Length
                        ?: (block.text ?: "").length
                    interiorOrders += block.readingOrder
                    val current = interiorSection
                    // The section is taken from the earliest interior block, which keeps it
                    // consistent with the reading order chosen below.
                    if (current == null || block.readingOrder < current.first) {
                        interiorSection = block.readingOrder to block.sectionId
                    }
                    continue
                }
                if (box.minY >= region.maxY) {
                    nearestAbove = laterIn(nearestAbove, block)
                    flowAbove = laterIn(flowAbove, block)
                }
            }
        }
        if (lengths.isEmpty()) {
            // With no prose inside, the anchor falls back from prose above on this page, to any
            // other text above on this page, to the latest block on an earlier page. With none of
            // these the figure takes reading order 0 and no section.
            val anchor = nearestAbove ?: flowAbove ?: preceding
            return Interior(
                isTable = false,
                readingOrder = anchor?.first ?: 0,
                sectionId = anchor?.second,
            )
        }
        /**
         * This takes the upper median. With lengths 3, 5, 9 and 40 it picks index 2, which is 9,
         * so a few long lines do not push a grid of short cells over the limit.
         */
        val median = lengths.sorted()[lengths.size / 2]
        val texLike =
            lengths.size >= MIN_TABLE_CELL_LINES && median <= MAX_CELL_MEDIAN_LENGTH
        if (!texLike) return null
        /**
         * The table takes the reading order of the earliest prose block inside it. The
         * interiorSection and 0 fallbacks only matter if interiorOrders is empty, and it always
         * gets a value whenever lengths does.
         */
        val readingOrder = interiorOrders.minOrNull()
            ?: interiorSection?.first
            ?: 0
        return Interior(
            isTable = true,
            readingOrder = readingOrder,
            sectionId = interiorSection?.second,
        )
    }

}
