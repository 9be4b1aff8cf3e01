/*
 * Lays out translated text over the pages of a PDF reading view: it decides which source regions
 * each translation unit may paint over, flows the translation into them and records why units are
 * withheld. ground turns units into per-page segments via paintedBlocks and segments, then refuses
 * units whose patches hit drawings, equations, foreign text lines or each other. plan takes that
 * ground, measures a body and a per-unit font size, fits each translation with
 * TranslationTextFitting and emits one Item per segment slice. Pages with quarter turns are laid
 * out on the upright AST and mapped back to page space. Prepared.of computes body size, ground and
 * hit-test regions once, so plan and unitAt can reuse them.
 */
package com.bradania.zotero.translation

import com.bradania.mendeley.translation.SlidePaintGround
import com.bradania.mendeley.translation.OverlayLine
import com.bradania.zotero.translation.TranslationPageTurns
import com.bradania.mendeley.translation.SlideReach
import com.bradania.mendeley.translation.PdfRect
import com.bradania.zotero.reading.ScriptRun
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object TranslationPageOverlayLayout {
    /**
     * Appended to a cautioned translation before any label is applied; Item.cautionRange looks for
     * it just ahead of labelStart, and plan keeps it glued to the text during the flow.
     */
    const val CAUTION_MARK = "\u2009\u26a0\ufe0e"
    /**
     * Factor applied to the alpha channel by cautionInk. Fully opaque 255 becomes 140, since 255
     * times 0.55 is 140.25.
     */
    const val CAUTION_ALPHA = 0.55f
    /**
     * Line height handed to ground when no body font size can be measured from the page.
     */
    const val FALLBACK_BODY_SIZE = 12f
    /**
     * Tallest box, in font sizes, a line may have before isSwollen flags it; also the height
     * clampedLineRect cuts a swollen box down to.
     */
    const val HONEST_LINE_HEIGHT = 1.9f
    /**
     * Share of a unit's measured size below which legibleFloor will not let the flow shrink text
     * on ordinary pages.
     */
    const val LEGIBLE_SHARE = 0.75f
    /**
     * Smaller share used on slides, where the size ceiling rises to 48.
     */
    const val SLIDE_LEGIBLE_SHARE = 0.5f
    /**
     * Floor plan uses for a unit whose own font size cannot be measured.
     */
    const val ABSOLUTE_LEGIBLE_FLOOR = 8f
    /**
     * Wait returned by rebuildWait when an overlay is already painted.
     */
    const val REBUILD_DEBOUNCE_MS = 400L

    /** Same colour with its alpha scaled down to [CAUTION_ALPHA]. */
    fun cautionInk(argb: Int): Int =
        ((((argb ushr 24) and 0xff) * CAUTION_ALPHA).roundToInt() shl 24) or (argb and 0xffffff)

    /**
     * Gives the page's body text size: the upper median of paragraph line heights, handed to
     * fitting with maximum as the cap. It returns null when no usable height remains, and callers
     * then fall back to maximum or FALLBACK_BODY_SIZE.
     */
    fun bodyFontSize(
        ast: OverlayAst,
        fitting: TranslationTextFitting,
        maximum: Float = 17f,
    ): Float? {
        // Only paragraphs are measured, so headings and captions do not pull the body size; a
        // paragraph with no line of known length is left out as a whole.
        val heights = ast.blocks
            .filter { it.kind == "paragraph" }
            .filter { it.lines.any { line -> line.utf16Length != null } }
            .flatMap { it.lines }
            .map { it.rect.height }
            .filter { it > 1f }
        return fontSize(heights, fitting, maximum)
    }

    /**
     * Shared by bodyFontSize and unitFontSize. An empty list gives null, which callers replace
     * with a ceiling or a fixed floor.
     */
    private fun fontSize(
        lineHeights: List<Float>,
        fitting: TranslationTextFitting,
        maximum: Float = 17f,
    ): Float? {
        if (lineHeights.isEmpty()) return null
        // This takes the upper median, so an even-sized list does not average its two middle
        // values. For example, heights [10, 12, 14, 16] give index 2, which is 14.
        val median = lineHeights.sorted()[lineHeights.size / 2]
        // The median line height, not a font size, is handed on; fitting decides the type size for
        // it, within maximum.
        return fitting.largestSize(median, maximum)
    }

    /**
     * Like bodyFontSize, but over one unit's painted blocks of any kind, with swollen lines left
     * out so an inflated box cannot raise the size. plan uses the result as the flow's starting
     * size and as the base of the legible floor.
     */
    private fun unitFontSize(
        painted: List<OverlayBlock>,
        fitting: TranslationTextFitting,
        maximum: Float = 17f,
    ): Float? {
        val heights = painted
            .filter { it.lines.any { line -> line.utf16Length != null } }
            .flatMap { it.lines }
            .filterNot { isSwollen(it.rect, it.fontSize) }
            .map { it.rect.height }
            .filter { it > 1f }
        return fontSize(heights, fitting, maximum)
    }

    /**
     * A line counts as swollen when its box is taller than 1.9 font sizes. For example, a 10pt
     * line in a box 20 high exceeds 19 and counts. A null or non-positive font size never counts.
     */
    private fun isSwollen(rect: PdfRect, fontSize: Float?): Boolean =
        fontSize != null && fontSize > 0f && rect.height > fontSize * HONEST_LINE_HEIGHT

    /**
     * Used by segments so a swollen line adds only its honest height to a segment; lines that are
     * not swollen pass through as the same rect.
     */
    private fun clampedLineRect(rect: PdfRect, fontSize: Float?): PdfRect =
        if (!isSwollen(rect, fontSize)) {
            rect
        } else {
            // This keeps the maxY edge and cuts the box down to 1.9 font sizes from there. A 10pt
            // line becomes 19 high. The `!!` is covered because isSwollen is false for a null
            // size.
            PdfRect(rect.minX, rect.maxY - fontSize!! * HONEST_LINE_HEIGHT, rect.maxX, rect.maxY)
        }

    /**
     * Resolves a unit's reading ids to AST blocks and returns the blocks whose lines may be
     * painted, or null when the unit cannot be painted at all. For a unit with an item on one
     * paragraph or heading, only the item's lines are kept, and with widened each is stretched to
     * its block's extent on that page and to pageRight, then clamped by reach. ground calls it up
     * to three times per item with different widening.
     */
    private fun paintedBlocks(
        unit: ReadingTranslationUnit,
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        widened: Boolean = true,
        pageRight: Map<Int, Float> = emptyMap(),
        reach: SlideReach = SlideReach.NONE,
        slides: Boolean = false,
    ): List<OverlayBlock>? {
        // Each reading id is mapped through sourceByReadingId to an AST block id and then looked
        // up in ast.byId; an id failing either step is dropped here and caught by the size check
        // below.
        var blocks = unit.blockIDs.mapNotNull { sourceByReadingId[it]?.let(ast.byId::get) }
        // If any of the unit's blocks is missing from the AST, the whole unit is unpaintable. The
        // unit is never painted over a partial set of blocks.
        if (blocks.size != unit.blockIDs.size) return null
        // A lone figure or table is painted only on its caption block. It is refused when it has
        // no caption block or that block is not of kind "caption".
        if (blocks.size == 1 && (blocks[0].kind == "figure" || blocks[0].kind == "table")) {
            val caption = blocks[0].captionBlockId?.let(ast.byId::get) ?: return null
            if (caption.kind != "caption") return null
            blocks = listOf(caption)
        }
        // Only paragraphs, captions and headings are ever painted. Any other kind in the unit
        // refuses it.
        if (!blocks.all { it.kind == "paragraph" || it.kind == "caption" || it.kind == "heading" }) return null
        // On slides every line is first grown to its type's line height, so short boxes give the
        // text room.
        if (slides) {
            blocks = blocks.map { typeSet(it, ast) }
        }

        val item = unit.item
        // Only a unit with an item on a single paragraph or heading is narrowed; every other unit,
        // including a lone caption, keeps its blocks whole.
        if (item != null && blocks.size == 1 && (blocks[0].kind == "paragraph" || blocks[0].kind == "heading")) {
            val block = blocks[0]
            // The item's line range must sit inside the block. A range that starts below zero or
            // runs past the last line refuses the unit rather than throwing from slice.
            if (item.lines.first < 0 || item.lines.last >= block.lines.size) return null
            // Horizontal extent of the block's lines on each page.
            val column = block.lines.groupBy { it.pageIndex }
                .mapValues { (_, ls) -> ls.minOf { it.rect.minX } to ls.maxOf { it.rect.maxX } }
            val lines = block.lines.slice(item.lines).map { line ->
                val span = column[line.pageIndex]?.takeIf { widened }
                if (span == null) {
                    line
                } else {
                    // A page missing from pageRight adds 0 to the right edge, so for positive
                    // coordinates only the column's own maximum counts there.
                    val wide = PdfRect(
                        min(line.rect.minX, span.first),
                        line.rect.minY,
                        max(line.rect.maxX, max(span.second, pageRight[line.pageIndex] ?: 0f)),
                        line.rect.maxY,
                    )
                    // When reach is set, SlideReach.clamp bounds the widened rect using the line's
                    // original rect and the reach span of that page.
                    OverlayLine(
                        pageIndex = line.pageIndex,
                        rect = if (reach.isEmpty) wide else SlideReach.clamp(wide, line.rect, reach.span(line.pageIndex, line.rect)),
                        utf16Length = line.utf16Length,
                        fontSize = line.fontSize,
                    )
                }
            }
            // textLength comes from the item's text range, so an item over characters 10..29 gets
            // 20, which segments then shares among lines without their own length.
            return listOf(
                OverlayBlock(
                    id = block.id,
                    kind = block.kind,
                    textLength = item.textRange.last + 1 - item.textRange.first,
                    captionBlockId = block.captionBlockId,
                    lines = lines,
                ),
            )
        }
        // Multi-block units and captions come back as resolved, typeset when on slides.
        return blocks
    }

    /** Grows a line shorter than its type's line height upward from its baseline side. */
    private fun typeSet(line: OverlayLine, ast: OverlayAst): OverlayLine {
        // Lines without a positive font size, swollen lines, lines with no known type line height,
        // and lines already tall enough are all returned as the same instance.
        val size = line.fontSize?.takeIf { it > 0f } ?: return line
        if (isSwollen(line.rect, size)) return line
        val height = ast.typeLineHeight(size) ?: return line
        if (line.rect.height >= height) return line
        // The new box keeps maxY and the width and lowers minY to maxY minus the type height. For
        // example, a box at y 90..100 with a type height of 14 becomes 86..100.
        return OverlayLine(
            line.pageIndex,
            PdfRect(line.rect.minX, line.rect.maxY - height, line.rect.maxX, line.rect.maxY),
            line.utf16Length,
            size,
        )
    }

    /**
     * Applies the line version of typeSet to every line; paintedBlocks calls it on slides.
     */
    private fun typeSet(block: OverlayBlock, ast: OverlayAst): OverlayBlock {
        val lines = block.lines.map { typeSet(it, ast) }
        // When no line changed identity, the original block is returned unchanged, so no copy is
        // made.
        if (lines.indices.all { lines[it] === block.lines[it] }) return block
        return OverlayBlock(block.id, block.kind, block.textLength, block.captionBlockId, lines)
    }

    /**
     * A paint area on one page: the union of consecutive lines that read as one run, with weight
     * the text length it should receive. plan hands the weights to the flow as shares.
     */
    data class Segment(val pageIndex: Int, val rect: PdfRect, val weight: Int)

    /**
     * Turns painted blocks into segments: clamps each line, joins lines that follow each other on
     * the same page, drops slivers, then merges overlapping segments across blocks. The result
     * follows block and line order, except where merged pulls a later segment into an earlier one.
     */
    private fun segments(blocks: List<OverlayBlock>): List<Segment> {
        val out = mutableListOf<Segment>()
        for (block in blocks) {
            val runs = mutableListOf<Segment>()
            var lastLine: PdfRect? = null
            // -1 matches no page and a null lastLine makes follows false, so the first line of
            // each block always opens a new run.
            var lastPage = -1
            for (line in block.lines) {
                // A line without its own length gets an even share of the block's text, at least
                // 1. For example, 100 characters over 3 lines gives 33 each.
                val weight = line.utf16Length ?: (block.textLength / maxOf(1, block.lines.size)).coerceAtLeast(1)
                // The clamped rect, not the raw one, is used both for joining and as lastLine for
                // the next line's test.
                val r = clampedLineRect(line.rect, line.fontSize)
                val tail = runs.lastOrNull()
                // Only consecutive lines on the same page that read as a continuation of each
                // other join into one segment. Their rects are unioned and their weights added.
                if (tail != null && lastPage == line.pageIndex && follows(lastLine, r)) {
                    runs[runs.lastIndex] = tail.copy(rect = tail.rect.union(r), weight = tail.weight + weight)
                } else {
                    runs += Segment(line.pageIndex, r, weight)
                }
                lastLine = r
                lastPage = line.pageIndex
            }
            // Runs no more than 1 unit wide or high are dropped, and every surviving weight is at
            // least 1 so that flow never divides by a zero share.
            out += runs.filter { it.rect.width > 1f && it.rect.height > 1f }.map { it.copy(weight = maxOf(1, it.weight)) }
        }
        /**
         * Segments from different blocks that lie on each other are joined only after each block's
         * runs are built.
         */
        return merged(out)
    }

    /**
     * Decides whether next continues line, in y-up coordinates. For example, two 10 high lines
     * with a gap of 4 and overlapping x continue; with a gap of 16 they break, since 16 exceeds
     * 15.
     */
    private fun follows(line: PdfRect?, next: PdfRect): Boolean {
        if (line == null) return false
        // shared is the vertical overlap; it is negative when the rects are apart.
        val shared = min(line.maxY, next.maxY) - max(line.minY, next.minY)
        // Two lines share a row when they overlap vertically by more than half the smaller height.
        if (shared > min(line.height, next.height) / 2f) return true
        // A positive gap means next lies below line, in y-up coordinates.
        val gap = line.minY - next.maxY
        // next must not rise more than half a line above line.
        if (gap < -(min(line.height, next.height) / 2f)) return false
        // A gap of more than 1.5 times the taller line's height breaks the run, as at a paragraph
        // break.
        if (gap > max(line.height, next.height) * 1.5f) return false
        // Even at a normal gap, the two lines must overlap horizontally, so a column jump starts a
        // new segment.
        return next.minX < line.maxX && line.minX < next.maxX
    }

    private fun lieOnEachOther(a: PdfRect, b: PdfRect): Boolean {
        val overlap = a.intersection(b) ?: return false
        // Touching or overlapping by no more than 2 units in either direction does not count as
        // lying on each other.
        return overlap.width > 2f && overlap.height > 2f
    }

    /**
     * Merges same-page segments that lie on each other into one with the unioned rect and summed
     * weight, repeating until no pair qualifies. The later segment of a pair is removed, so each
     * merged group sits where its first member stood.
     */
    private fun merged(segments: List<Segment>): List<Segment> {
        val out = segments.toMutableList()
        var i = 0
        while (i < out.size) {
            var j = i + 1
            var didMerge = false
            while (j < out.size) {
                if (out[i].pageIndex == out[j].pageIndex && lieOnEachOther(out[i].rect, out[j].rect)) {
                    out[i] = Segment(out[i].pageIndex, out[i].rect.union(out[j].rect), out[i].weight + out[j].weight)
                    out.removeAt(j)
                    didMerge = true
                    // The break leaves the inner loop as soon as the list has shrunk.
                    break
                }
                j++
            }
            // The scan restarts from the first segment after every merge, because the grown union
            // may now overlap segments that were already passed.
            if (didMerge) i = 0 else i++
        }
        return out
    }

    /**
     * Collects, per page, the line rects of every block whose kind is in kinds, skipping rects 1
     * unit or less in either direction. ground uses it for figures, tables and equations together,
     * and for equations alone.
     */
    private fun protectedRegions(ast: OverlayAst, kinds: Set<String>): Map<Int, List<PdfRect>> {
        val out = HashMap<Int, MutableList<PdfRect>>()
        for (block in ast.blocks) {
            if (block.kind !in kinds) continue
            for (line in block.lines) {
                if (line.rect.width > 1f && line.rect.height > 1f) {
                    out.getOrPut(line.pageIndex) { mutableListOf() }.add(line.rect)
                }
            }
        }
        return out
    }

    /**
     * Used by textLines so the foreign-line test in hides looks at the glyph band rather than a
     * box padded with leading.
     */
    private fun glyphBand(box: PdfRect, fontSize: Float?): PdfRect {
        // A box taller than its font size, but not swollen, is narrowed to a font-size band around
        // its middle. For example, box y 0..16 at size 10 becomes 3..13.
        if (fontSize == null || fontSize <= 0f || box.height <= fontSize || isSwollen(box, fontSize)) return box
        val midY = (box.minY + box.maxY) / 2f
        return PdfRect(box.minX, midY - fontSize / 2f, box.maxX, midY + fontSize / 2f)
    }

    /**
     * A page text line as the foreign-line test sees it: its block, page, glyph band, and how much
     * vertical overlap it tolerates before counting as hidden.
     */
    private class TextLine(val blockId: String, val pageIndex: Int, val rect: PdfRect, val tolerance: Float)

    private fun textLines(ast: OverlayAst): List<TextLine> {
        /**
         * These kinds are left out because ground already guards them through covers and
         * reachesInto.
         */
        val skipped = setOf("figure", "table", "equation")
        return ast.blocks
            .filter { it.kind !in skipped }
            .flatMap { block ->
                block.lines.map {
                    val band = glyphBand(it.rect, it.fontSize)
                    // The tolerance is a third of the font size, or a third of the band height
                    // when the size is unknown.
                    TextLine(block.id, it.pageIndex, band, (it.fontSize ?: band.height) / 3f)
                }
            }
    }

    /**
     * drawings are the protected rects on the segment's page, or null when the page has none. For
     * example, a segment of area 100 overlapped by 15 of a drawing of area 200 is refused, since
     * 15 exceeds 10.
     */
    private fun covers(seg: PdfRect, drawings: List<PdfRect>?): Boolean {
        if (drawings == null) return false
        val segArea = seg.area
        return drawings.any { drawing ->
            val overlap = seg.intersection(drawing)?.area ?: return@any false
            // A segment is refused when the drawing covers more than 10% of the segment, or the
            // segment covers more than 25% of the drawing.
            overlap > segArea * 0.1f || overlap > drawing.area * 0.25f
        }
    }

    private fun reachesInto(seg: PdfRect, equations: List<PdfRect>?): Boolean {
        if (equations == null) return false
        // The same patchRect is used for the foreign-line test in ground, so both checks judge the
        // painted area rather than the bare segment.
        val patch = TranslationTextFitting.patchRect(seg)
        return equations.any { eq ->
            val overlap = patch.intersection(eq) ?: return@any false
            // Equations are tested against the painted patch rather than the bare segment. Any
            // overlap taller than 1 and wider than 8 refuses the segment.
            overlap.height > 1f && overlap.width > 8f
        }
    }

    /**
     * For a line of size 12 the tolerance is 4, so an overlap 5 high and 8 wide hides it, while
     * one only 4 high does not.
     */
    private fun hides(patch: PdfRect, line: TextLine): Boolean {
        val overlap = patch.intersection(line.rect) ?: return false
        // A foreign line counts as hidden when the patch covers more than its tolerance in height
        // and at least min(8, half its width) in width.
        return overlap.height > line.tolerance && overlap.width >= minOf(8f, line.rect.width / 2f)
    }

    private fun collides(rect: PdfRect, other: PdfRect, line: Float): Boolean {
        val overlap = rect.intersection(other) ?: return false
        // Slivers up to 4 high or 8 wide never collide.
        if (overlap.height <= 4f || overlap.width <= 8f) return false
        // An overlap of at least three quarters of a line height that also spans half the narrower
        // rect collides. Otherwise an overlap above 15% of the smaller area collides.
        if (overlap.height >= line * 0.75f && overlap.width >= minOf(rect.width, other.width) * 0.5f) return true
        return overlap.area > 0.15f * minOf(rect.area, other.area)
    }

    /**
     * Result of ground: regions holds segments for every unit that resolved, refused ones
     * included, in unit order, and refusals gives the reason for each refused unit. plan withholds
     * refused units and paints the rest from their regions.
     */
    class Ground(
        val regions: Map<String, List<Segment>>,
        val refusals: Map<String, TranslationPageOverlayLayout.PlaceRefusal>,
    )

    /**
     * Computes where each unit would paint and which units must be refused. Per unit it builds the
     * default segments, refuses swollen units, tries widened placements for items and a stretched
     * single line on slides, then records any drawing or foreign-line refusal. Once all are
     * placed, stretched units that hit a neighbour shrink back, same-block item siblings are
     * split, and pairs that still collide are refused as shared ground.
     */
    fun ground(
        units: List<ReadingTranslationUnit>,
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        line: Float,
        slides: Boolean = false,
        reach: SlideReach = SlideReach.NONE,
    ): Ground {
        val drawings = protectedRegions(ast, setOf("figure", "table", "equation"))
        val equations = protectedRegions(ast, setOf("equation"))
        val lines = textLines(ast)
        val linesByPage = lines.groupBy { it.pageIndex }
        // Right edge of the text on each page, used to widen placements.
        val pageRight: Map<Int, Float> =
            if (!slides && units.none { it.item != null }) {
                emptyMap()
            } else {
                // The edge is the largest glyph-band maxX among the page's text lines, figures,
                // tables and equations excluded.
                linesByPage.mapValues { (_, ls) -> ls.maxOf { it.rect.maxX } }
            }

        /**
         * Drawing and equation hits are checked before foreign lines, so a segment with both
         * reports DRAWING. A line is foreign when its block id is not in own, the ids of this
         * unit's painted blocks.
         */
        fun refusal(own: Set<String>, segments: List<Segment>): TranslationPageOverlayLayout.PlaceRefusal? {
            if (segments.any { covers(it.rect, drawings[it.pageIndex]) || reachesInto(it.rect, equations[it.pageIndex]) }) {
                return TranslationPageOverlayLayout.PlaceRefusal.DRAWING
            }
            val foreign = segments.any { seg ->
                val patch = TranslationTextFitting.patchRect(seg.rect)
                linesByPage[seg.pageIndex].orEmpty().any { it.blockId !in own && hides(patch, it) }
            }
            return if (foreign) TranslationPageOverlayLayout.PlaceRefusal.FOREIGN_LINE else null
        }

        /**
         * Insertion order keeps units in input order, which fixes the pair order of the sibling
         * and collision passes below.
         */
        val regions = LinkedHashMap<String, List<Segment>>()
        val refusals = HashMap<String, TranslationPageOverlayLayout.PlaceRefusal>()
        val paintedIds = HashMap<String, Set<String>>()
        /**
         * Default placement of each stretched slide unit, keyed by unit id, for the shrink-back
         * pass.
         */
        val ownWidth = HashMap<String, List<Segment>>()

        for (unit in units) {
            // A unit that cannot be painted or yields no segments gets no region and no refusal,
            // so it is absent from both maps.
            val painted = paintedBlocks(unit, ast, sourceByReadingId, reach = reach, slides = slides) ?: continue
            val segs = segments(painted)
            if (segs.isEmpty()) continue
            regions[unit.id] = segs
            paintedIds[unit.id] = painted.mapTo(HashSet()) { it.id }
            // A swollen unit keeps its region for hit-testing but is refused before any widening
            // is tried.
            if (painted.any { block -> block.lines.any { isSwollen(it.rect, it.fontSize) } }) {
                refusals[unit.id] = TranslationPageOverlayLayout.PlaceRefusal.SWOLLEN_LINE
                continue
            }

            // The unit's own blocks are exempt from the foreign-line test.
            val own = paintedIds[unit.id] ?: emptySet()
            // placed is the placement the final refusal check judges; regions is updated alongside
            // it whenever a try wins.
            var placed = segs
            if (unit.item != null) {
                // Widened to the page edge, then as laid, then unwidened; the first that lands clean wins.
                val widenedSegs = paintedBlocks(unit, ast, sourceByReadingId, pageRight = pageRight, reach = reach, slides = slides)
                    ?.let(::segments).orEmpty()
                // No reach is passed here, since unwidened lines are never clamped anyway.
                val unwidenedSegs = paintedBlocks(unit, ast, sourceByReadingId, widened = false, slides = slides)
                    ?.let(::segments).orEmpty()
                // An empty try, from a unit that failed to resolve, is skipped; among the rest the
                // order prefers the widest clean placement.
                val tries = listOf(widenedSegs, segs, unwidenedSegs)
                // If no try lands clean, placed stays the default segments, and the refusal check
                // below records why.
                val chosen = tries.firstOrNull { it.isNotEmpty() && refusal(own, it) == null }
                if (chosen != null) {
                    placed = chosen
                    regions[unit.id] = chosen
                }
            } else if (slides && painted.size == 1 && painted[0].lines.size == 1 &&
                (painted[0].kind == "heading" || painted[0].kind == "paragraph")
            ) {
                // A one-line slide heading or paragraph may stretch to the page's text edge.
                val only = painted[0].lines[0]
                val right = pageRight[only.pageIndex]
                if (right != null && right > only.rect.maxX) {
                    val stretched = only.rect.copy(maxX = right)
                    val widened = if (reach.isEmpty) {
                        stretched
                    } else {
                        SlideReach.clamp(stretched, only.rect, reach.span(only.pageIndex, only.rect))
                    }
                    // The stretched line is rebuilt as a one-line block and run through segments,
                    // so it is clamped and filtered like any other placement.
                    val wide = segments(
                        listOf(
                            OverlayBlock(
                                painted[0].id,
                                painted[0].kind,
                                painted[0].textLength,
                                painted[0].captionBlockId,
                                listOf(OverlayLine(only.pageIndex, widened, only.utf16Length, only.fontSize)),
                            ),
                        ),
                    )
                    if (wide.isNotEmpty() && refusal(own, wide) == null) {
                        // The unstretched placement is kept so that a later collision with a
                        // neighbour can restore it.
                        ownWidth[unit.id] = placed
                        placed = wide
                        regions[unit.id] = wide
                    }
                }
            }
            // Every unit not refused as swollen is judged here; an item whose tries all failed
            // records the reason for its default segments.
            refusal(own, placed)?.let { refusals[unit.id] = it }
        }

        // Stretched placements that run into a standing neighbour go back to their own width.
        for ((id, own) in ownWidth) {
            // This runs only after every unit has been placed, because a neighbour placed later
            // can still collide with the stretch. Refused units neither shrink nor count as
            // obstacles.
            if (id in refusals) continue
            // mine is the stretched placement still held in regions.
            val mine = regions[id].orEmpty()
            val hit = regions.any { (other, segs) ->
                other != id && other !in refusals && segs.any { o -> mine.any { m -> m.pageIndex == o.pageIndex && collides(m.rect, o.rect, line) } }
            }
            // The restored segments are the unit's default, unstretched ones.
            if (hit) regions[id] = own
        }

        /**
         * Maps each item unit to its first block id, which identifies siblings cut from the same
         * block; item units with no blocks are left out.
         */
        val itemBlocks = units.filter { it.item != null }
            .mapNotNull { u -> u.blockIDs.firstOrNull()?.let { u.id to it } }
            .toMap()
        if (itemBlocks.isNotEmpty()) {
            // Items whose units start at the same block are split at their mutual overlap before
            // the collision pass. Without this, siblings would refuse each other.
            val items = regions.keys.filter { it !in refusals && it in itemBlocks }
            for (i in items.indices) {
                for (j in i + 1 until items.size) {
                    val a = items[i]
                    val b = items[j]
                    if (itemBlocks[a] != itemBlocks[b]) continue
                    // Each pair is split from the regions as earlier pairs left them, so a unit
                    // with several siblings can be cut more than once.
                    val (sa, sb) = separateSiblings(regions[a].orEmpty(), regions[b].orEmpty())
                    regions[a] = sa
                    regions[b] = sb
                }
            }
        }

        /**
         * Any two standing units that still collide are both refused. Neither unit wins the shared
         * space.
         */
        val standing = regions.keys.filter { it !in refusals }
        /**
         * standing is fixed before the loop, so a unit refused by an earlier pair still takes part
         * in later pairs and can refuse them too.
         */
        for (i in standing.indices) {
            for (j in i + 1 until standing.size) {
                val a = standing[i]
                val b = standing[j]
                val aClaim = regions[a].orEmpty()
                val bClaim = regions[b].orEmpty()
                val hit = aClaim.any { sa -> bClaim.any { sb -> sa.pageIndex == sb.pageIndex && collides(sa.rect, sb.rect, line) } }
                if (hit) {
                    refusals[a] = TranslationPageOverlayLayout.PlaceRefusal.SHARED_GROUND
                    refusals[b] = TranslationPageOverlayLayout.PlaceRefusal.SHARED_GROUND
                }
            }
        }
        return Ground(regions, refusals)
    }

    /** Splits overlapping segments of two items from the same block at the middle of their overlap. */
    internal fun separateSiblings(a: List<Segment>, b: List<Segment>): Pair<List<Segment>, List<Segment>> {
        // Both lists are copied and cut in place, so a segment already cut by an earlier pair is
        // the one tested against the next.
        val outA = a.toMutableList()
        val outB = b.toMutableList()
        for (i in outA.indices) {
            for (j in outB.indices) {
                if (outA[i].pageIndex != outB[j].pageIndex) continue
                // The segment whose centre is higher, with a larger y-sum, is treated as the upper
                // one. A tie counts a as upper.
                val aUpper = outA[i].rect.minY + outA[i].rect.maxY >= outB[j].rect.minY + outB[j].rect.maxY
                val upper = if (aUpper) outA[i].rect else outB[j].rect
                val lower = if (aUpper) outB[j].rect else outA[i].rect
                // Pairs that do not overlap both vertically and horizontally are left as they are.
                if (upper.minY >= lower.maxY || upper.minX >= lower.maxX || lower.minX >= upper.maxX) continue
                // middle lies halfway between the upper rect's bottom and the lower rect's top.
                // For example, upper y 10..30 and lower y 0..20 give 15, so upper becomes 15..30
                // and lower 0..15, both keeping their x.
                val middle = (upper.minY + lower.maxY) / 2f
                // If the cut would leave either rect empty or inverted, the pair is not cut.
                if (middle <= lower.minY || middle >= upper.maxY) continue
                val cutUpper = PdfRect(upper.minX, middle, upper.maxX, upper.maxY)
                val cutLower = PdfRect(lower.minX, lower.minY, lower.maxX, middle)
                if (aUpper) {
                    outA[i] = outA[i].copy(rect = cutUpper)
                    outB[j] = outB[j].copy(rect = cutLower)
                } else {
                    outB[j] = outB[j].copy(rect = cutUpper)
                    outA[i] = outA[i].copy(rect = cutLower)
                }
            }
        }
        return outA to outB
    }

    /**
     * Fill ratio below which plan withholds a unit as SPARSE.
     */
    const val PAINTWORTHY_FILL = 0.25f

    /**
     * Smallest font size plan accepts for a unit, never below 5. A 12pt unit gives 9 on pages and
     * 6 on slides; a 6pt unit gives 5 on both.
     */
    fun legibleFloor(size: Float, share: Float = LEGIBLE_SHARE): Float =
        maxOf(5f, size * share)

    /**
     * Reasons a unit is withheld from painting; wire is the text shown in Plan.summary.
     * SWOLLEN_LINE through SHARED_GROUND come from ground, the last three from plan.
     */
    enum class PlaceRefusal(val wire: String) {
        SWOLLEN_LINE("swollen_line"),
        DRAWING("drawing"),
        FOREIGN_LINE("foreign_line"),
        SHARED_GROUND("shared_ground"),
        TOO_SMALL("too_small"),
        SPARSE("sparse"),
        CONTACT_LINE("contact_line"),
    }

    /**
     * Marks on a painted translation; translationCaution returns at most one of the last three,
     * while CUT's wire names cut units in Plan.summary.
     */
    enum class TranslationCaution(val wire: String) {
        CUT("cut"),
        FORMULAS_UNPAINTED("formulas_unpainted"),
        MATH_CHANGED("math_changed"),
        QUANTITY_CHANGED("quantity_changed"),
    }

    /**
     * Matches any run of non-blank, @-free characters on both sides of an @; plan withholds a unit
     * whose source contains one.
     */
    private val EMAIL = Regex("[^\\s@]+@[^\\s@]+")

    /**
     * One painted piece of a unit: the slice for a single segment, with the font size shared by
     * all the unit's items. labelStart indexes into text where the label begins, scripts are
     * raised marks placed within this slice, and only the unit's last non-blank slice carries the
     * caution and the label. plan sets quarterTurns for items on turned pages.
     */
    data class Item(
        val pageIndex: Int,
        val rect: PdfRect,
        val text: String,
        val unitId: String,
        val fontSize: Float,
        val labelStart: Int? = null,
        val scripts: List<ScriptRun> = emptyList(),
        val caution: TranslationCaution? = null,
        val quarterTurns: Int = 0,
        val slideGround: SlidePaintGround? = null,
    ) {
        /** The rect as laid out before turning; width and height swap on odd quarter turns. */
        val upright: PdfRect
            get() = if (quarterTurns % 2 == 0) rect else PdfRect(0f, 0f, rect.height, rect.width)

        val cautionRange: IntRange?
            get() {
                if (caution == null) return null
                // The mark is expected to end right where the label starts, or at the end of the
                // text when there is no label.
                val at = (labelStart ?: text.length) - CAUTION_MARK.length
                return if (at >= 0 && text.startsWith(CAUTION_MARK, at)) at until at + CAUTION_MARK.length else null
            }

        // A labelStart outside the text gives null rather than a range past its end.
        val labelRange: IntRange?
            get() = labelStart?.takeIf { it in 0 until text.length }?.let { it until text.length }
    }

    /**
     * Result of plan: the items to paint, the withheld units with their reasons, and the ids of
     * cut units.
     */
    class Plan(
        val items: List<Item>,
        val placeWithheld: Map<String, PlaceRefusal>,
        val cut: Set<String> = emptySet(),
    ) {
        val keptForPlace: Set<String> get() = placeWithheld.keys

        /**
         * Builds a one-line count report, for example "units 10 · translated 8 · painted 5 · kept
         * cut 1, sparse 2". Reasons are sorted by wire name, and the marked part appears only when
         * some painted item carries a caution.
         */
        fun summary(units: Int, translated: Int): String {
            val painted = items.mapTo(HashSet()) { it.unitId }.size
            // Each unit is counted once for its caution. toMap keeps one entry per unit even when
            // several items carry it.
            val marked = items.mapNotNull { item -> item.caution?.let { item.unitId to it.wire } }
                .toMap().values.groupingBy { it }.eachCount().toSortedMap()
            val kept = (cut.map { TranslationCaution.CUT.wire } + placeWithheld.values.map { it.wire })
                .groupingBy { it }.eachCount().toSortedMap()
            // This counts translated units not accounted for by painting, cuts or withholding. It
            // is clamped at zero so overlapping counts never show a negative.
            val other = (translated - painted - cut.size - placeWithheld.size).coerceAtLeast(0)
            val reasons = kept.map { (reason, n) -> "$reason $n" } + listOfNotNull(other.takeIf { it > 0 }?.let { "other $it" })
            val markedText = if (marked.isEmpty()) "" else " \u00b7 marked " + marked.map { (reason, n) -> "$reason $n" }.joinToString(", ")
            return "units $units \u00b7 translated $translated \u00b7 painted $painted$markedText" +
                (if (reasons.isEmpty()) "" else " \u00b7 kept " + reasons.joinToString(", "))
        }
    }

    /**
     * Returns the first caution that applies, checked as formulas, then math, then quantities, or
     * null when all pass. When the masked text sets scripts as typography, source and translation
     * are compared with scripts flattened, so script markup alone does not count as a math change.
     */
    fun translationCaution(unit: ReadingTranslationUnit, translation: String): TranslationCaution? {
        if (unit.isMasked && !TranslationPaintMath.carriesFormulas(unit.mathMasks, translation)) {
            return TranslationCaution.FORMULAS_UNPAINTED
        }
        val reading = TranslationPaintMath.reading(unit.maskedText)
        val typography = reading.setsScriptsAsTypography
        val source = if (typography) TranslationMathFidelity.withScriptsFlattened(unit.text) else unit.text
        val text = if (typography) TranslationMathFidelity.withScriptsFlattened(translation) else translation
        if (TranslationChecks.mathFidelity(source, text).differs) {
            return TranslationCaution.MATH_CHANGED
        }
        if (!reading.keepsQuantities(translation)) {
            return TranslationCaution.QUANTITY_CHANGED
        }
        return null
    }

    /**
     * Turns translations into paintable items. Each unit with a non-empty trimmed translation, no
     * invented markup and a region in the ground is, in this order, withheld for a contact line,
     * counted as cut, withheld for a ground refusal, or flowed into its segment boxes. A flow
     * below the legible floor or too sparse withholds the unit; otherwise each segment with a
     * non-blank slice becomes an Item.
     */
    fun plan(
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        units: List<ReadingTranslationUnit>,
        translations: Map<String, String>,
        cutUnits: Set<String>,
        fitting: TranslationTextFitting,
        ground: Ground? = null,
        bodySize: Float? = null,
        label: TranslationAILabel? = null,
        slides: Boolean = false,
        turns: TranslationPageTurns = TranslationPageTurns.NONE,
    ): Plan {
        // With no translations, nothing is withheld or cut either.
        if (translations.isEmpty()) return Plan(emptyList(), emptyMap())
        if (!turns.isEmpty()) {
            // Lay out on the upright pages, then turn the results back into page space.
            val shown = plan(turns.upright(ast), sourceByReadingId, units, translations, cutUnits, fitting, ground, bodySize, label, slides)
            // Items on pages without a turn keep their rect and zero quarterTurns.
            val turned = shown.items.map { item ->
                turns.pages[item.pageIndex]?.let { turn ->
                    item.copy(rect = TranslationPageTurns.pageSpace(item.rect, turn), quarterTurns = turn.quarters)
                } ?: item
            }
            return Plan(turned, shown.placeWithheld, shown.cut)
        }
        // Slides allow text up to 48 with a floor of half the unit size; pages cap at 17 with
        // three quarters.
        val maximum = if (slides) 48f else 17f
        val floorShare = if (slides) SLIDE_LEGIBLE_SHARE else LEGIBLE_SHARE
        val body = bodySize ?: bodyFontSize(ast, fitting, maximum)
        // ceiling is the starting size for units whose own size cannot be measured.
        val ceiling = body ?: maximum
        // The ground is built on this AST with the body size, or with FALLBACK_BODY_SIZE as the
        // line height when no size could be measured.
        val laid = ground ?: this.ground(units, ast, sourceByReadingId, body ?: FALLBACK_BODY_SIZE, slides)
        val items = mutableListOf<Item>()
        val placeWithheld = HashMap<String, PlaceRefusal>()
        val cut = HashSet<String>()

        for (unit in units) {
            val text = translations[unit.id]?.trim() ?: continue
            if (text.isEmpty() || TranslationChecks.carriesInventedMarkup(unit.text, text)) continue
            // A unit without a region, like those skipped above, is left out with no reason
            // recorded.
            val segs = laid.regions[unit.id] ?: continue
            // A source containing an address-like token is withheld even when the unit is also
            // cut, because this check runs first.
            if (EMAIL.containsMatchIn(unit.text)) {
                placeWithheld[unit.id] = PlaceRefusal.CONTACT_LINE
                continue
            }
            if (unit.id in cutUnits) {
                cut += unit.id
                continue
            }
            // Refusals decided while laying the ground are recorded here, so the plan reports them
            // as well.
            laid.refusals[unit.id]?.let {
                placeWithheld[unit.id] = it
                continue
            }

            // The caution is judged on the unmarked text, and its mark goes on before any label is
            // applied.
            val caution = translationCaution(unit, text)
            val marked = if (caution == null) text else text + CAUTION_MARK
            // paintedBlocks is called again without widening arguments, only to measure the unit's
            // own font size.
            val painted = paintedBlocks(unit, ast, sourceByReadingId, slides = slides) ?: continue
            val unitSize = unitFontSize(painted, fitting, maximum)
            val boxes = segs.map { TranslationTextFitting.usableBox(it.rect) }
            val shown = label?.appended(marked) ?: marked
            // Without a measurable unit size, the fixed 8 floor applies.
            val floor = unitSize?.let { legibleFloor(it, floorShare) } ?: ABSOLUTE_LEGIBLE_FLOOR
            // Length of the text appended after the translation that must stay glued to it.
            val glued = when {
                // When the label is appended after the text, everything past the text stays glued
                // to it. When it is prepended, only the caution mark is glued.
                shown.startsWith(text) -> shown.length - text.length
                shown.endsWith(marked) -> marked.length - text.length
                else -> 0
            }
            // The flow starts from the unit's own size, or the ceiling when unknown, is capped at
            // maximum, and takes the segment weights as shares of the text.
            val flowed = fitting.flow(shown, boxes, segs.map { it.weight }, unitSize ?: ceiling, floor, glued, maximum)
            // If the flow had to shrink below the legible floor, the unit is withheld rather than
            // painted too small.
            if (flowed.fontSize < floor) {
                placeWithheld[unit.id] = PlaceRefusal.TOO_SMALL
                continue
            }
            // A unit whose text would fill under a quarter of its boxes is withheld.
            if (fitting.fillRatio(flowed.slices, boxes, flowed.fontSize) < PAINTWORTHY_FILL) {
                placeWithheld[unit.id] = PlaceRefusal.SPARSE
                continue
            }
            // The index from labelStart is applied to shown, and the trimmed rest of shown from
            // there is the label tail matched against the last slice.
            val labelStart = label?.labelStart(marked)
            val tail = labelStart?.let { shown.substring(it).trim() }
            // The caution and the label are attached only to the last non-blank slice.
            val last = flowed.slices.indexOfLast { it.isNotBlank() }
            // Raised marks are located in shown and mapped onto the slices; with no marks, or
            // slices that cannot be traced through shown in order, every slice gets an empty list.
            val scripts = raisedScripts(raisedMarkRanges(unit.raisedMarks, unit.text, shown), flowed.slices, shown)
            // Slices and segments are paired by index; a segment without a slice, or with a blank
            // one, yields no item.
            segs.forEachIndexed { i, seg ->
                val slice = flowed.slices.getOrNull(i).orEmpty()
                if (slice.isBlank()) return@forEachIndexed
                // The label start is located only if the last slice still ends with the trimmed
                // label tail.
                val sliceLabelStart = if (i == last && tail != null && tail.isNotEmpty() && slice.endsWith(tail)) {
                    slice.length - tail.length
                } else {
                    null
                }
                items += Item(seg.pageIndex, seg.rect, slice, unit.id, flowed.fontSize, sliceLabelStart, scripts[i], caution.takeIf { i == last })
            }
        }
        return Plan(items, placeWithheld, cut)
    }

    /** Ranges in [translation] of marks that occur exactly once there and once in [source]. */
    fun raisedMarkRanges(marks: List<String>, source: String, translation: String): List<IntRange> =
        marks.toSet()
            .mapNotNull { mark ->
                occurrences(mark, translation).singleOrNull()?.takeIf { occurrences(mark, source).size == 1 }
            }
            .sortedBy { it.first }

    /** Occurrences of [number] in [text] not running into neighbouring digits. */
    private fun occurrences(number: String, text: String): List<IntRange> {
        val out = ArrayList<IntRange>()
        var at = text.indexOf(number)
        while (at >= 0) {
            val end = at + number.length
            // A match touching a digit on either side is skipped. For example, "12" is not found
            // inside "123". Searching again from at + 1 lets overlapping matches be found.
            if (text.getOrNull(at - 1)?.isDigit() != true && text.getOrNull(end)?.isDigit() != true) {
                out.add(at until end)
            }
            at = text.indexOf(number, at + 1)
        }
        return out
    }

    /**
     * Returns one ScriptRun list per slice, built from ranges in translation; a slice holding no
     * whole mark gets an empty list.
     */
    private fun raisedScripts(ranges: List<IntRange>, slices: List<String>, translation: String): List<List<ScriptRun>> {
        val out = List(slices.size) { mutableListOf<ScriptRun>() }
        val placed = (if (ranges.isEmpty()) null else sliceRanges(slices, translation)) ?: return out
        for (range in ranges) {
            // A raised mark is attached only when it lies wholly inside one slice. A mark that
            // spans two slices is dropped.
            val slice = placed.indexOfFirst { it != null && range.first in it && range.last in it }
            if (slice >= 0) {
                // The script start is relative to the slice, not to the whole translation.
                out[slice].add(ScriptRun(range.first - placed[slice]!!.first, range.count(), true))
            }
        }
        return out
    }

    /** Where each slice sits in [translation], or null when the slices don't read through it in order. */
    private fun sliceRanges(slices: List<String>, translation: String): List<IntRange?>? {
        var cursor = 0
        return slices.map { slice ->
            if (slice.isEmpty()) {
                // An empty slice gets null and leaves the cursor where it is.
                null
            } else {
                val at = translation.indexOf(slice, cursor)
                if (at < 0) return null
                // Only whitespace may lie between consecutive slices. Anything else means the flow
                // changed the text, so no scripts are placed.
                if ((cursor until at).any { !translation[it].isWhitespace() }) return null
                cursor = at + slice.length
                at until cursor
            }
        }
    }

    /**
     * Hit-test regions per page: every resolvable unit's default segments, as ground first builds
     * them, with no refusals applied, so withheld units can still be found by unitAt. Turned pages
     * are computed upright and their rects mapped back with the turn's quarter count.
     */
    fun unitRegionsByPage(
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        units: List<ReadingTranslationUnit>,
        turns: TranslationPageTurns = TranslationPageTurns.NONE,
        reach: SlideReach = SlideReach.NONE,
        slides: Boolean = false,
    ): Map<Int, List<UnitRegion>> {
        if (!turns.isEmpty()) {
            return unitRegionsByPage(turns.upright(ast), sourceByReadingId, units, reach = reach, slides = slides)
                .mapValues { (page, regions) ->
                    turns.pages[page]?.let { turn ->
                        regions.map { UnitRegion(it.unitId, TranslationPageTurns.pageSpace(it.rect, turn), turn.quarters) }
                    } ?: regions
                }
        }
        val out = LinkedHashMap<Int, MutableList<UnitRegion>>()
        for (unit in units) {
            val painted = paintedBlocks(unit, ast, sourceByReadingId, reach = reach, slides = slides) ?: continue
            for (seg in segments(painted)) {
                out.getOrPut(seg.pageIndex) { mutableListOf() }.add(UnitRegion(unit.id, seg.rect))
            }
        }
        return out
    }

    /**
     * Counts distinct units in front that were withheld for place; a unit listed twice counts
     * once.
     */
    fun placeKeptCount(keptForPlace: Set<String>, unitsInFront: List<String>): Int =
        unitsInFront.toSet().count { it in keptForPlace }

    /** Units on the given pages and on the page after the last of them. */
    fun unitsInFront(pages: List<Int>, unitsByPage: Map<Int, List<String>>): List<String> {
        if (pages.isEmpty()) return emptyList()
        // The page after the last shown page is included. For example, pages [3, 4] read units
        // from 3, 4 and 5.
        return (pages + (pages.max() + 1)).flatMap { unitsByPage[it].orEmpty() }
    }

    fun textsInFront(
        texts: Map<String, String>,
        pages: List<Int>,
        unitsByPage: Map<Int, List<String>>,
    ): Map<String, String>? {
        // front includes the page after the last shown one, through unitsInFront.
        val front = unitsInFront(pages, unitsByPage).toHashSet()
        if (front.isEmpty()) return null
        val inFront = texts.filterKeys { it in front }
        // This returns null when nothing is in front, or when everything is, since no subset would
        // be gained.
        return inFront.takeIf { it.isNotEmpty() && it.size < texts.size }
    }

    fun rebuildWait(painted: Boolean): Long = if (painted) REBUILD_DEBOUNCE_MS else 0L

    /**
     * Lists each page's unit ids once, in the order of their first region, so a unit split into
     * several segments is not repeated.
     */
    fun unitsByPage(regions: Map<Int, List<UnitRegion>>): Map<Int, List<String>> =
        regions.mapValues { (_, list) ->
            val seen = LinkedHashSet<String>()
            for (r in list) {
                seen.add(r.unitId)
            }
            seen.toList()
        }

    /**
     * Index range in units from the first to the last unit in front, including any units between
     * them that are not; empty when none is in front. For example, units a, b, c, d with b and d
     * in front give 1..3.
     */
    fun visibleUnitRange(
        units: List<ReadingTranslationUnit>,
        pages: List<Int>,
        unitsByPage: Map<Int, List<String>>,
    ): IntRange {
        val ids = unitsInFront(pages, unitsByPage).toHashSet()
        var first = -1
        var last = -1
        units.forEachIndexed { index, unit ->
            if (unit.id in ids) {
                if (first < 0) first = index
                last = index
            }
        }
        return if (first < 0) IntRange.EMPTY else first..last
    }

    /** The smallest region around the point; otherwise, when allowed, the nearest upright region below it. */
    fun unitAt(x: Float, y: Float, regions: List<UnitRegion>?, reachesBelow: Boolean = true): String? {
        if (regions == null) return null
        var best: UnitRegion? = null
        // Containment uses each rect inset by -3, a small margin around the region.
        for (r in regions) {
            // The smallest containing region wins, so a nested region beats the region around it.
            if (r.rect.insetBy(-3f, -3f).contains(x, y) && (best == null || r.rect.area < best.rect.area)) {
                best = r
            }
        }
        best?.let { return it.unitId }
        if (!reachesBelow) return null
        var below: UnitRegion? = null
        for (r in regions) {
            // Turned regions are skipped, because "below" is judged on upright page coordinates.
            if (r.quarterTurns != 0) continue
            // A region qualifies only when its horizontal span holds x and its top edge is at or
            // under y, which in y-up coordinates puts it below the point; the highest such top
            // wins.
            if (x >= r.rect.minX && x <= r.rect.maxX && r.rect.maxY <= y &&
                (below == null || r.rect.maxY > below.rect.maxY)
            ) {
                below = r
            }
        }
        return below?.unitId
    }

    /**
     * Precomputed inputs for plan and hit-testing: body size, ground and unit regions, all built
     * from the same units and AST.
     */
    class Prepared(
        val bodySize: Float?,
        val ground: Ground,
        val unitRegionsByPage: Map<Int, List<UnitRegion>>,
        val unitsByPage: Map<Int, List<String>>,
    ) {
        companion object {
            fun of(
                ast: OverlayAst,
                sourceByReadingId: Map<String, String>,
                units: List<ReadingTranslationUnit>,
                fitting: TranslationTextFitting,
                slides: Boolean = false,
                turns: TranslationPageTurns = TranslationPageTurns.NONE,
                reach: SlideReach = SlideReach.NONE,
            ): Prepared {
                // The body size and the ground use the upright AST. The regions get the original
                // AST with the turns, and unitRegionsByPage turns them itself.
                val shown = turns.upright(ast)
                // Slides use the same 48 cap as plan, so this size matches what plan would measure
                // itself.
                val bodySize = TranslationPageOverlayLayout.bodyFontSize(shown, fitting, if (slides) 48f else 17f)
                val ground = TranslationPageOverlayLayout.ground(
                    units,
                    shown,
                    sourceByReadingId,
                    bodySize ?: FALLBACK_BODY_SIZE,
                    slides,
                    reach,
                )
                val regions = TranslationPageOverlayLayout.unitRegionsByPage(ast, sourceByReadingId, units, turns, reach, slides)
                return Prepared(bodySize, ground, regions, TranslationPageOverlayLayout.unitsByPage(regions))
            }
        }
    }

    /**
     * A hit-test rect for one unit; a nonzero quarterTurns marks a rect mapped back from an
     * upright page, which unitAt skips in its search below the point.
     */
    data class UnitRegion(val unitId: String, val rect: PdfRect, val quarterTurns: Int = 0)
}
