package com.bradania.mendeley.translation

/** Lays out translated text over the painted source regions of the reading-order units. */
object TranslationPageOverlayLayout {
    // A line box taller than this many times its font size counts as swollen;
    // swollen lines are clamped to this height.
    const val HONEST_LINE_HEIGHT = 1.9f

    private val EMAIL = Regex("[^\\s@]+@[^\\s@]+")

    /** Line height handed to the ground when no body size can be measured. */
    const val FALLBACK_BODY_SIZE = 12f

    /** The body font size: the median height of the lines of paragraph blocks
     * that carry measured lines, fitted by [fitting]. Null when no such line is
     * taller than 1pt. */
    fun bodyFontSize(ast: OverlayAst, fitting: TranslationTextFitting): Float? {
        val heights = ast.blocks
            .filter { it.kind == "paragraph" && it.lines.any { line -> line.utf16Length != null } }
            .flatMap { it.lines.map { line -> line.rect.height } }
            .filter { it > 1f }
        return fontSize(heights, fitting)
    }

    private fun fontSize(lineHeights: List<Float>, fitting: TranslationTextFitting): Float? {
        if (lineHeights.isEmpty()) return null
        // The upper median: with four heights the third sorted value is taken.
        val measured = lineHeights.sorted()[lineHeights.size / 2]
        return fitting.largestSize(measured)
    }

    /** The font size of a unit's own lines, leaving out swollen ones. */
    private fun unitFontSize(
        blocks: List<OverlayBlock>,
        fitting: TranslationTextFitting,
    ): Float? = fontSize(
        blocks
            .filter { it.lines.any { line -> line.utf16Length != null } }
            .flatMap { block -> block.lines
                .filterNot { isSwollen(it.rect, it.fontSize) }
                .map { it.rect.height } }
            .filter { it > 1f },
        fitting,
    )

    /** Whether a line box is taller than one line of its font size allows. */
    private fun isSwollen(rect: PdfRect, fontSize: Float?) =
        fontSize != null && fontSize > 0f && rect.height > fontSize * HONEST_LINE_HEIGHT

    private fun clampedLineRect(rect: PdfRect, fontSize: Float?): PdfRect =
        if (!isSwollen(rect, fontSize)) rect
        else PdfRect(
            minX = rect.minX,
            minY = rect.maxY - fontSize!! * HONEST_LINE_HEIGHT,
            maxX = rect.maxX,
            maxY = rect.maxY,
        )

    private fun paintedBlocks(
        unit: ReadingTranslationUnit,
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
    ): List<OverlayBlock>? {
        // Every block of the unit must be found, or the unit is not painted.
        val blocks = unit.blockIDs.mapNotNull { readingId ->
            ast.byId[sourceByReadingId[readingId] ?: return@mapNotNull null]
        }
        // A single reading id with no source or no AST block makes the whole unit unpaintable.
        if (blocks.size != unit.blockIDs.size) return null // source lost
        // A figure or table unit paints through its caption block only.
        val paintable = if (blocks.size == 1 && (blocks[0].kind == "figure" || blocks[0].kind == "table")) {
            // The caption must exist and be of kind "caption"; otherwise the figure or table unit
            // is dropped.
            listOf(ast.byId[blocks[0].captionBlockId ?: return null] ?: return null)
            .takeIf { it[0].kind == "caption" } ?: return null
        } else blocks
        // Only paragraph and caption blocks are painted; any other kind in a multi-block unit
        // refuses the unit.
        if (paintable.any { it.kind != "paragraph" && it.kind != "caption" }) return null
        return paintable
    }

    // A painted patch: consecutive rows of a block on one page, weighted by
    // their text length.
    data class Segment(val pageIndex: Int, val rect: PdfRect, val weight: Int)

    private fun follows(line: PdfRect?, next: PdfRect): Boolean {
        if (line == null) return false
        val overlap = minOf(line.maxY, next.maxY) - maxOf(line.minY, next.minY)
        /**
         * Rows overlapping by more than half the shorter height are the same visual row, for
         * example superscripts or split runs, and always join.
         */
        if (overlap > minOf(line.height, next.height) / 2f) return true
        // The gap between the rows may be neither a large negative one nor
        // more than one and a half line heights.
        val gap = line.minY - next.maxY
        /**
         * A large negative gap means the next row lies clearly above this one, as when a column
         * restarts, which breaks the run.
         */
        if (gap < -minOf(line.height, next.height) / 2f) return false
        /**
         * With heights 10 and 12, a gap up to 18 still follows, provided the rows also share some
         * horizontal extent.
         */
        return gap <= maxOf(line.height, next.height) * 1.5f &&
            next.minX < line.maxX &&
            line.minX < next.maxX
    }

    private fun segments(blocks: List<OverlayBlock>): List<Segment> {
        val out = mutableListOf<Segment>()
        blocks.forEach { block ->
            val runs = mutableListOf<Segment>()
            var lastLine: PdfRect? = null
            var lastPage = -1
            block.lines.forEach { line ->
                val weight = line.utf16Length ?: maxOf(1, block.textLength / maxOf(1, block.lines.size))
                // Swollen lines are clamped before they join a run.
                val rect = clampedLineRect(line.rect, line.fontSize)
                val last = runs.lastOrNull()
                // A run continues only on the same page and when the clamped row follows the
                // previous clamped row; a page change always starts a new segment.
                if (last != null && lastPage == line.pageIndex && follows(lastLine, rect)) {
                    runs[runs.lastIndex] = Segment(last.pageIndex, last.rect.union(rect), last.weight + weight)
                } else {
                    runs.add(Segment(line.pageIndex, rect, weight))
                }
                lastLine = rect
                lastPage = line.pageIndex
            }
            // Degenerate rows do not paint.
            runs.forEach { run ->
                if (run.rect.width > 1f && run.rect.height > 1f) {
                    // Weights are raised to at least 1 so a segment never carries zero share of
                    // the flowed text.
                    out.add(run.copy(weight = maxOf(1, run.weight)))
                }
            }
        }
        // Overlapping patches on one page become one.
        return merged(out)
    }

    private fun lieOnEachOther(a: PdfRect, b: PdfRect): Boolean {
        val x = a.intersection(b) ?: return false
        return x.width > 2f && x.height > 2f
    }

    private fun merged(segments: List<Segment>): List<Segment> {
        val out = segments.toMutableList()
        var i = 0
        while (i < out.size) {
            var j = i + 1
            var mergedSomething = false
            while (j < out.size) {
                val a = out[i]
                val b = out[j]
                if (a.pageIndex == b.pageIndex && lieOnEachOther(a.rect, b.rect)) {
                    // The merged segment keeps a's place in the list and sums both weights, so the
                    // text share of each patch is preserved.
                    out[i] = Segment(a.pageIndex, a.rect.union(b.rect), a.weight + b.weight)
                    out.removeAt(j)
                    mergedSomething = true
                    break
                }
                j++
            }
            // Restarting from the first segment after any merge lets a grown rectangle absorb
            // segments it skipped earlier, so the loop ends only when no two segments on a page
            // lie on each other.
            if (mergedSomething) i = 0 else i++
        }
        return out
    }

    // ── The plan ────────────────────────────────────────────────────────────

    /** A painted text row of a unit. */
    data class Item(
        val pageIndex: Int,
        /** The painted row's box. */
        val rect: PdfRect,
        val text: String,
        val unitId: String,
        val fontSize: Float,
        /** Where the appended label begins in [text], on the row it ends on;
         * null elsewhere. */
        val labelStart: Int? = null,
    )

    /** Why a translation was not painted. */
    enum class PaintRefusal {
        /** The unit is among the cut units. */
        CUT,
        /** The masked text carries exposed math. */
        EXPOSED_MATH,
        /** The translation does not paint the unit's formulas. */
        FORMULAS_UNPAINTED;

        /** Whether the refusal is about math. */
        val concernsMath: Boolean get() = this != CUT
    }

    /** Why the ground refused the unit. */
    enum class PlaceRefusal {
        /** A line of the unit is swollen past one line height. */
        SWOLLEN_LINE,
        /** A figure, table or equation lies under a patch. */
        DRAWING,
        /** A patch would hide a text line of another block. */
        FOREIGN_LINE,
        /** The patches of two units collide. */
        SHARED_GROUND,
    }

    class Plan(
        val items: List<Item>,
        /** Units withheld for being cut or for their math. */
        val mathWithheld: Map<String, PaintRefusal>,
        /** Units withheld because the ground refused them. */
        val placeWithheld: Map<String, PlaceRefusal>,
    ) {
        val keptForMath: Set<String> get() =
            mathWithheld.filterValues { it.concernsMath }.keys
    }

    // ── The ground ──────────────────────────────────────────────────────────

    /** The painted segments per unit, and the units refused a place. */
    class Ground(
        val regions: Map<String, List<Segment>>,
        val refusals: Map<String, PlaceRefusal>,
    )

    private class TextLine(
        val blockId: String,
        val pageIndex: Int,
        val rect: PdfRect,
        /** How far a patch may overlap the line vertically without hiding it. */
        val tolerance: Float,
    )

    /** Whether a drawing takes a notable share of the segment, or the segment of the drawing. */
    private fun covers(seg: PdfRect, drawings: List<PdfRect>?): Boolean {
        if (drawings == null) return false
        val area = seg.area
        return drawings.any { d ->
            val c = seg.intersection(d) ?: return@any false
            // Either 10% of the segment or 25% of the drawing counts, so small drawings fully
            // under a patch are caught too.
            c.area > area * 0.10f || c.area > d.area * 0.25f
        }
    }

    /** Whether the segment's patch reaches into an equation. */
    private fun reachesInto(seg: PdfRect, equations: List<PdfRect>?): Boolean {
        if (equations == null) return false
        val patch = TranslationTextFitting.patchRect(seg)
        return equations.any { e ->
            val c = patch.intersection(e) ?: return@any false
            // Only a real overlap counts: a sliver of 1pt height or 8pt width is ignored.
            c.height > 1f && c.width > 8f
        }
    }

    /** Whether the patch covers the line past its tolerance. */
    private fun hides(patch: PdfRect, line: TextLine): Boolean {
        val common = patch.intersection(line.rect) ?: return false
        // The width threshold is 8pt, or half the line when the line is narrower than 16pt.
        return common.height > line.tolerance &&
            common.width >= minOf(8f, line.rect.width / 2f)
    }

    // Two patches collide when they share most of a line's height over half the
    // narrower width, or a notable part of the smaller area.
    private fun collides(rect: PdfRect, other: PdfRect, line: Float): Boolean {
        val ink = rect.intersection(other) ?: return false
        // Overlaps no taller than 4pt or no wider than 8pt never collide.
        if (ink.height <= 4f || ink.width <= 8f) return false
        if (ink.height >= line * 0.75f &&
            ink.width >= minOf(rect.width, other.width) * 0.5f
        ) return true
        return ink.area > minOf(rect.area, other.area) * 0.15f
    }

    fun ground(
        units: List<ReadingTranslationUnit>,
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        line: Float,
    ): Ground {
        val drawings = protectedRegions(ast, setOf("figure", "table", "equation"))
        val equations = protectedRegions(ast, setOf("equation"))
        val lines = textLines(ast)
        val linesByPage = lines.groupBy { it.pageIndex }
        val regions = LinkedHashMap<String, List<Segment>>()
        val refusals = HashMap<String, PlaceRefusal>()
        val paintedIds = HashMap<String, Set<String>>()
        for (unit in units) {
            val blocks = paintedBlocks(unit, ast, sourceByReadingId) ?: continue
            val segs = segments(blocks)
            if (segs.isEmpty()) continue
            regions[unit.id] = segs
            paintedIds[unit.id] = blocks.map { it.id }.toSet()
            // Swollen lines are checked against the raw boxes, even though segments were built
            // from clamped ones.
            if (blocks.any { unitBlock ->
                    unitBlock.lines.any { isSwollen(it.rect, it.fontSize) }
                }) {
                refusals[unit.id] = PlaceRefusal.SWOLLEN_LINE
                continue
            }
            if (segs.any { seg ->
                    covers(seg.rect, drawings[seg.pageIndex]) ||
                        reachesInto(seg.rect, equations[seg.pageIndex])
                }) {
                refusals[unit.id] = PlaceRefusal.DRAWING
                continue
            }
            // Text lines of blocks outside the unit must stay visible.
            val own = paintedIds[unit.id].orEmpty()
            val grazesForeignText = segs.any { seg ->
                val patch = TranslationTextFitting.patchRect(seg.rect)
                linesByPage[seg.pageIndex].orEmpty().any { other ->
                    other.blockId !in own && hides(patch, other)
                }
            }
            if (grazesForeignText) refusals[unit.id] = PlaceRefusal.FOREIGN_LINE
        }
        // Among the units still standing, both units of a colliding pair are refused.
        val standing = regions.keys.filter { it !in refusals }
        // Only units not already refused are compared, so a unit refused for a drawing or a
        // foreign line never drags a neighbour down with it.
        for (i in standing.indices) for (j in i + 1 until standing.size) {
            val a = standing[i]
            val b = standing[j]
            val hit = (regions[a].orEmpty()).any { sa ->
                (regions[b].orEmpty()).any { sb ->
                    sa.pageIndex == sb.pageIndex && collides(sa.rect, sb.rect, line)
                }
            }
            if (hit) {
                // Both units lose their place, not only the later one, so neither translation is
                // painted over the other's source.
                refusals[a] = PlaceRefusal.SHARED_GROUND
                refusals[b] = PlaceRefusal.SHARED_GROUND
            }
        }
        return Ground(regions, refusals)
    }

    /**
     * Flows each unit's translation over its painted segments. Units refused by
     * [ground], withheld for math, or whose text would get too small or too
     * sparse are left out.
     */
    fun plan(
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        units: List<ReadingTranslationUnit>,
        translations: Map<String, String>,
        cutUnits: Set<String>,
        fitting: TranslationTextFitting,
        // Computed here when not given.
        ground: Ground? = null,
        // Measured with `bodyFontSize` when not given.
        bodySize: Float? = null,
        // Appends a label to each translation when given.
        label: TranslationAILabel? = null,
    ): Plan {
        if (translations.isEmpty()) {
            return Plan(emptyList(), emptyMap(), emptyMap())
        }
        val body = bodySize ?: bodyFontSize(ast, fitting)
        // Without a body size the flow starts from 17pt.
        val ceiling = body ?: 17f
        // The ground uses the measured body size as line height, or 12 when none is measured.
        val g = ground ?: ground(units, ast, sourceByReadingId, body ?: FALLBACK_BODY_SIZE)
        val items = mutableListOf<Item>()
        val mathWithheld = HashMap<String, PaintRefusal>()
        val placeWithheld = HashMap<String, PlaceRefusal>()
        for (unit in units) {
            // Units without a non-blank translation or without a painted region are skipped
            // without any recorded refusal.
            val translation = translations[unit.id]?.trim() ?: continue
            if (translation.isEmpty()) continue
            // Units whose source holds an e-mail address are not painted.
            if (EMAIL.containsMatchIn(unit.text)) continue
            if (TranslationChecks.carriesInventedMarkup(unit.text, translation)) continue
            val segs = g.regions[unit.id] ?: continue
            // Math refusals are checked before place refusals, so a unit refused both ways is
            // reported only under math.
            if (unit.id in cutUnits) {
                mathWithheld[unit.id] = PaintRefusal.CUT
                continue
            }
            if (unit.isMasked &&
                !TranslationPaintMath.paintsFormulas(unit.mathMasks, translation)
            ) {
                mathWithheld[unit.id] = PaintRefusal.FORMULAS_UNPAINTED
                continue
            }
            if (TranslationPaintMath.carriesExposedMath(unit.maskedText)) {
                mathWithheld[unit.id] = PaintRefusal.EXPOSED_MATH
                continue
            }
            val refusal = g.refusals[unit.id]
            if (refusal != null) {
                placeWithheld[unit.id] = refusal
                continue
            }
            val blocks = paintedBlocks(unit, ast, sourceByReadingId) ?: continue
            val size = unitFontSize(blocks, fitting)
            val rows = segs.map { TranslationTextFitting.usableBox(it.rect) }
            // The label flows together with the translation.
            val visible = label?.appended(translation) ?: translation
            val laid = fitting.flow(visible, rows, segs.map { it.weight }, size ?: ceiling)
            // The smallest acceptable size is three quarters of the unit's own size but at least
            // 5; with no unit size it is 8.
            val floor = size?.let { maxOf(5f, it * 0.75f) } ?: 8f
            if (laid.fontSize < floor) continue
            // Text filling less than a quarter of its rows is too sparse to replace the source.
            if (fitting.fillRatio(laid.slices, rows, laid.fontSize) < 0.25f) continue
            val labelStart = label?.labelStart(translation)
            val labelLines = labelStart?.let { visible.substring(it).trim() }
            // The label can end only on the last non-blank slice.
            val labelIndex = laid.slices.indexOfLast { it.isNotBlank() }
            segs.forEachIndexed { i, seg ->
                val text = laid.slices.getOrElse(i) { "" }
                if (text.isBlank()) return@forEachIndexed
                // The last written row marks where the label's tail begins.
                val lineLabel = if (
                    i == labelIndex && !labelLines.isNullOrEmpty() && text.endsWith(labelLines)
                ) text.length - labelLines.length else null
                items.add(Item(seg.pageIndex, seg.rect, text, unit.id, laid.fontSize, lineLabel))
            }
        }
        return Plan(items, mathWithheld, placeWithheld)
    }

    // ── Hit-testing ─────────────────────────────────────────────────────────

    /** A painted region of one unit. */
    data class UnitRegion(val unitId: String, val rect: PdfRect)

    /** The painted regions of the units, per page. */
    fun unitRegionsByPage(
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        units: List<ReadingTranslationUnit>,
    ): Map<Int, List<UnitRegion>> {
        val out = LinkedHashMap<Int, MutableList<UnitRegion>>()
        for (unit in units) {
            val blocks = paintedBlocks(unit, ast, sourceByReadingId) ?: continue
            for (seg in segments(blocks)) {
                out.getOrPut(seg.pageIndex) { mutableListOf() }
                    .add(UnitRegion(unit.id, seg.rect))
            }
        }
        return out
    }

    /** The unit ids with a region on each page, in first-seen order. */
    fun unitsByPage(regions: Map<Int, List<UnitRegion>>): Map<Int, List<String>> =
        regions.mapValues { it.value.map(UnitRegion::unitId).distinct() }

    /**
     * The unit at a point: the smallest region containing it, with 3pt of
     * slack. Without one and with [reachesBelow], the region spanning x whose
     * maxY is the largest not above y.
     */
    fun unitAt(
        x: Float,
        y: Float,
        regions: List<UnitRegion>?,
        reachesBelow: Boolean = true,
    ): String? {
        regions ?: return null
        val hostingRegion = regions
            .filter { it.rect.insetBy(-3f, -3f).contains(x, y) }
            .minByOrNull { it.rect.area }
        if (hostingRegion != null) return hostingRegion.unitId
        if (!reachesBelow) return null
        return regions
            .filter { x <= it.rect.maxX && it.rect.minX <= x && it.rect.maxY <= y }
            .maxByOrNull { it.rect.maxY }
            ?.unitId
    }

    private fun textLines(ast: OverlayAst): List<TextLine> =
        ast.blocks
            .filter { it.kind !in setOf("figure", "table", "equation") }
            .flatMap { block ->
                block.lines.map { line ->
                    val glyphBand = glyphBand(line.rect, line.fontSize)
                    TextLine(
                        block.id,
                        line.pageIndex,
                        glyphBand,
                        (line.fontSize ?: glyphBand.height) / 3f,
                    )
                }
            }

    private fun glyphBand(box: PdfRect, fontSize: Float?): PdfRect {
        // Lines with no usable size, already within one font size, or swollen keep their full box.
        if (fontSize == null || fontSize <= 0f || box.height <= fontSize || isSwollen(box, fontSize)) {
            return box
        }
        return PdfRect(
            minX = box.minX,
            minY = (box.minY + box.maxY) / 2f - fontSize / 2f,
            maxX = box.maxX,
            maxY = (box.minY + box.maxY) / 2f + fontSize / 2f,
        )
    }

    /** The line boxes of the blocks of the given kinds, per page. */
    private fun protectedRegions(
        ast: OverlayAst,
        kinds: Set<String>,
    ): Map<Int, List<PdfRect>> {
        val out = HashMap<Int, MutableList<PdfRect>>()
        ast.blocks.filter { it.kind in kinds }.forEach { block ->
            block.lines.forEach { line ->
                if (line.rect.width > 1f && line.rect.height > 1f) {
                    out.getOrPut(line.pageIndex) { mutableListOf() }.add(line.rect)
                }
            }
        }
        return out
    }
}
