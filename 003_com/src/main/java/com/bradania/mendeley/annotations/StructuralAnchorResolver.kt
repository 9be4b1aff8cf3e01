package com.bradania.mendeley.annotations

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Creates and resolves [StructuralAnchor]s against an [AnchorDocument].
 */
object StructuralAnchorResolver {

    /** Maximum fingerprint bit distance for a block to count as the same block. */
    const val NEAR_THRESHOLD = 12

    /** Extra characters searched on each side of the derived range when snapping to the quoted text. */
    private const val SNAP_SLACK = 8

    /**
     * Builds a structural anchor from a marker [kind]/[positions] and
     * [index], or returns null if no block can own it.
     */
    fun makeAnchor(
        kind: String,
        positions: List<AnnotationPosition>,
        index: BlockOwnerIndex,
        sourceContentSha1: String,
        quotedText: String? = null,
    ): StructuralAnchor? {
        val block = owningBlock(kind, positions, index) ?: return null

        var range: AnchorTextRange? = null
        var quote: AnchorQuote? = null
        val text = block.text
        // Point-anchored kinds and blocks without text get no range or quote, only the block
        // identity.
        if (!ReadingAnnotationAnchor.isPointAnchored(kind) && text != null) {
            textRange(positions, block)?.let { derived ->
                val r = snapToQuotedText(text, derived, quotedText) ?: derived
                range = r
                quote = makeQuote(text, r)
            }
        }

        return StructuralAnchor(
            blockID = block.id,
            blockFingerprint = block.fingerprint,
            sectionPath = block.sectionPath,
            range = range,
            quote = quote,
            sourceContentSha1 = sourceContentSha1,
        )
    }

    /** Same as [makeAnchor], but for an already-known block and text range. */
    fun makeAnchor(
        block: AnchorBlock,
        range: AnchorTextRange,
        sourceContentSha1: String,
    ): StructuralAnchor? {
        val text = block.text ?: return null
        // Ranges outside the block text yield no anchor instead of a clipped quote.
        if (range.location < 0 || range.end > text.length) return null
        return StructuralAnchor(
            blockID = block.id,
            blockFingerprint = block.fingerprint,
            sectionPath = block.sectionPath,
            range = range,
            quote = makeQuote(text, range),
            sourceContentSha1 = sourceContentSha1,
        )
    }

    /** Builds the `exact`/`prefix`/`suffix` triple around [range] in [text]. */
    fun makeQuote(text: String, range: AnchorTextRange): AnchorQuote {
        val start = maxOf(0, range.location)
        val end = minOf(text.length, range.end)
        // A range that is empty or lies outside the text yields an all-empty quote, and find later
        // rejects it.
        if (end <= start) return AnchorQuote(exact = "", prefix = "", suffix = "")
        // Up to 32 characters of context are kept on each side, fewer near the text edges.
        val ctx = 32
        val exact = text.substring(start, end)
        val prefix = text.substring(maxOf(0, start - ctx), start)
        val suffix = text.substring(end, minOf(text.length, end + ctx))
        return AnchorQuote(exact = exact, prefix = prefix, suffix = suffix)
    }

    // MARK: - Precise picked-text anchoring

    /**
     * Snaps an [estimate] line-intersection range onto the precise picked text
     * [quotedText], searching the block [text] near the estimated location.
     */
    fun snapToQuotedText(text: String, estimate: AnchorTextRange, quotedText: String?): AnchorTextRange? {
        // Surrounding whitespace in the picked text is dropped, and blank picks disable snapping.
        val trimmed = quotedText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The search window reaches the estimate's length plus SNAP_SLACK on each side of its
        // start. For example, location 40 with length 10 searches starts 22 through 58.
        val reach = estimate.length + SNAP_SLACK
        val start = maxOf(0, estimate.location - reach)
        val end = minOf(text.length, estimate.location + reach)
        var best: Int? = null
        var searchFrom = start
        while (searchFrom <= end) {
            val hit = text.indexOf(trimmed, searchFrom)
            // Only the start of a hit is limited by end, so an accepted match may run past end but
            // never past the text.
            if (hit < 0 || hit > end) break
            // The strict comparison keeps the earlier hit when two occurrences are equally far
            // from the estimate.
            if (best == null || abs(hit - estimate.location) < abs(best - estimate.location)) {
                best = hit
            }
            // Keep looking past this hit for a closer repeated occurrence.
            searchFrom = hit + 1
        }
        return best?.let { AnchorTextRange(it, trimmed.length) }
    }

    // MARK: - Text range derivation

    /**
     * The coarse text range derived from the annotation [positions] and the
     * owning [block] (per-line span intersection when every quad has a line
     * entry, otherwise proportional to the hit quads), or null if not representable.
     */
    fun textRange(positions: List<AnnotationPosition>, block: AnchorBlock): AnchorTextRange? {
        val text = block.text
        if (text == null || text.isEmpty()) return null
        if (block.quads.isEmpty()) return null
        val totalLength = text.length

        val rects: List<Pair<Int, PdfRect>> = positions.map { it.page to PdfRect.of(it) }

        // The per-line path relies on lineMap[i] describing quads[i]. Any size mismatch drops to
        // the proportional estimate.
        if (block.lineMap.size == block.quads.size) {
            var minOffset: Int? = null
            var maxEnd: Int? = null
            for ((i, rect) in block.quads.withIndex()) {
                val line = block.lineMap[i]
                val lineRect = PdfRect.of(rect)
                // Zero-width lines are skipped because the fractions below divide by the width.
                if (lineRect.width <= 0) continue
                for ((page, markRect) in rects) {
                    if (page != rect.page) continue
                    val intersection = marksLine(markRect, lineRect) ?: continue
                    val startFraction = maxOf(0.0, (intersection.minX - lineRect.minX) / lineRect.width)
                    val endFraction = minOf(1.0, (intersection.maxX - lineRect.minX) / lineRect.width)
                    // Rounding the start down and the end up (line 136) widens the range to whole
                    // characters. For example, on a 20-character line with fractions 0.26 and
                    // 0.74, the line span is 5 up to 15 past blockTextOffset.
                    val lineStart = line.blockTextOffset + floor(startFraction * line.utf16Length).toInt()
                    val lineEnd = line.blockTextOffset + ceil(endFraction * line.utf16Length).toInt()
                    minOffset = if (minOffset == null) lineStart else minOf(minOffset, lineStart)
                    maxEnd = if (maxEnd == null) lineEnd else maxOf(maxEnd, lineEnd)
                }
            }
            val start = minOffset ?: return null
            val end = maxEnd ?: return null
            if (end <= start) return null
            // Rounding up can pass the text end, so the end is clamped to the text length.
            return AnchorTextRange(start, minOf(end, totalLength) - start)
        }

        // Higher boundingY comes first, then smaller minX, so index order follows the quads top to
        // bottom and left to right.
        val sortedQuads = block.quads.sortedWith(compareByDescending<AnnotationPosition> { maxOf(it.topLeftY, it.bottomRightY) }.thenBy { minOf(it.topLeftX, it.bottomRightX) })
        var first: Int? = null
        var last: Int? = null
        for ((i, rect) in sortedQuads.withIndex()) {
            val lineRect = PdfRect.of(rect)
            val hit = rects.any { (page, markRect) ->
                page == rect.page && marksLine(markRect, lineRect) != null
            }
            if (hit) {
                if (first == null) first = i
                last = i
            }
        }
        val firstIndex = first ?: return null
        val lastIndex = last ?: return null
        val count = sortedQuads.size
        // Proportional fallback: each sorted quad stands for an equal share of the text. For
        // example, with 4 quads, 100 characters and hits on quads 1 to 2, the range is 25 up to
        // ceil(3/4 * 100) = 75.
        val start = (firstIndex.toDouble() / count * totalLength).toInt()
        val end = ceil(((lastIndex + 1).toDouble() / count) * totalLength).toInt()
        if (end <= start) return null
        return AnchorTextRange(start, minOf(end, totalLength) - start)
    }

    // MARK: - Owning block

    /**
     * The block that rendered the marker: for point-anchored kinds the first
     * candidate on the marker's page whose bounds own the anchor point's y,
     * otherwise the block with the largest intersection area.
     */
    fun owningBlock(
        kind: String,
        positions: List<AnnotationPosition>,
        index: BlockOwnerIndex,
    ): AnchorBlock? {
        if (ReadingAnnotationAnchor.isPointAnchored(kind)) {
            // Only the vertical position of the anchor point decides ownership.
            val (_, y) = ReadingAnnotationAnchor.anchorPoint(positions)
            // With no positions, page 1 is searched.
            val page = positions.firstOrNull()?.page ?: 1
            // The first block in document order whose union on the page owns y wins, even if later
            // blocks also qualify.
            return index.candidates(listOf(page)).firstOrNull { block ->
                val rect = unionRect(block, page) ?: return@firstOrNull false
                ReadingAnnotationAnchor.owns(y, rect.minX, rect.minY, rect.maxX, rect.maxY)
            }
        }

        val rects: List<Pair<Int, PdfRect>> = positions.map { it.page to PdfRect.of(it) }
        var best: AnchorBlock? = null
        var bestArea = 0.0
        for (block in index.candidates(positions.map { it.page })) {
            var area = 0.0
            for (rect in block.quads) {
                val lineRect = PdfRect.of(rect)
                for ((page, markRect) in rects) {
                    if (page != rect.page) continue
                    val intersection = markRect.intersection(lineRect) ?: continue
                    area += intersection.width * intersection.height
                }
            }
            // The strict comparison means a tie keeps the block seen first, and candidates come in
            // document order. A block with no overlap is never chosen.
            if (area > 0 && area > bestArea) {
                best = block
                bestArea = area
            }
        }
        return best
    }

    /** Union of [block]'s line quads on [page], or null. */
    private fun unionRect(block: AnchorBlock, page: Int): PdfRect? {
        var union: PdfRect? = null
        for (rect in block.quads) {
            if (rect.page != page) continue
            val r = PdfRect.of(rect)
            union = union?.union(r) ?: r
        }
        return union
    }

    /**
     * The intersection of [rect] with [lineRect] if [rect] plausibly sits on
     * that line, else null. Requires positive area on both axes, and, when
     * both heights are positive, `minHeight * 0.45` vertical coverage.
     */
    private fun marksLine(rect: PdfRect, lineRect: PdfRect): PdfRect? {
        val intersection = rect.intersection(lineRect) ?: return null
        if (intersection.width <= 0 || intersection.height <= 0) return null
        val minHeight = minOf(rect.height, lineRect.height)
        // For example, with heights 10 and 12 the overlap must be at least 4.5 high. This keeps a
        // mark on an adjacent line from claiming this one. When either height is zero, only the
        // positive-area test applies.
        if (minHeight > 0 && intersection.height < minHeight * 0.45) return null
        return intersection
    }

    // MARK: - Resolution

    /** Resolves [anchor] against [document]; null if it can't be placed. */
    fun resolve(anchor: StructuralAnchor, document: AnchorDocument): ResolvedAnchor? {
        if (anchor.current) {
            val block = document.block(anchor.blockID)
            if (block != null) {
                val range = anchor.range?.let { r ->
                    val text = block.text
                    if (text != null && r.location >= 0 && r.end <= text.length) {
                        val exact = anchor.quote
                        // The stored range is trusted only while the text under it still equals
                        // the quote. Otherwise the quote's first occurrence in the block replaces
                        // it.
                        if (exact != null && text.substring(r.location, r.end) == exact.exact) {
                            r
                        } else {
                            // Prefer the exact quote's location over the coarse range.
                            anchor.quote?.let { find(it, block) } ?: r
                        }
                    } else {
                        // If the quote is missing or not found, the stored range is returned
                        // unchanged even though it falls outside the block text.
                        anchor.quote?.let { find(it, block) } ?: r
                    }
                }
                // An anchor whose block still exists resolves as EXACT_BLOCK even when no range
                // could be confirmed.
                return ResolvedAnchor(block, range, AnchorConfidence.EXACT_BLOCK)
            }
        }

        anchor.blockFingerprint?.let { fp ->
            val near = document.blocks
                .mapNotNull { block -> block.fingerprint?.let { b -> block to java.lang.Long.bitCount((fp xor b).toLong()) } }
                .filter { it.second <= NEAR_THRESHOLD }
                .minByOrNull { it.second }
            if (near != null) {
                val (block, _) = near
                // A fingerprint match can return a null range when the quote is absent or not
                // found in the new block.
                val range = anchor.quote?.let { find(it, block) }
                return ResolvedAnchor(block, range, AnchorConfidence.FINGERPRINT)
            }
        }

        val exact = anchor.quote ?: return null
        if (exact.exact.isEmpty()) return null

        // An empty section path skips the in-section pass, so the quote is searched only in the
        // whole document.
        val inSection = if (anchor.sectionPath.isEmpty()) emptyList() else document.blocks.filter { it.sectionPath == anchor.sectionPath }
        firstMatch(exact, inSection)?.let { (block, range) ->
            return ResolvedAnchor(block, range, AnchorConfidence.QUOTE_IN_SECTION)
        }
        firstMatch(exact, document.blocks)?.let { (block, range) ->
            return ResolvedAnchor(block, range, AnchorConfidence.QUOTE_IN_DOCUMENT)
        }
        return null
    }

    /** First block (in document order) containing [quote], preferring ones whose surrounding context also matches. */
    private fun firstMatch(quote: AnchorQuote, blocks: List<AnchorBlock>): Pair<AnchorBlock, AnchorTextRange>? {
        var loose: Pair<AnchorBlock, AnchorTextRange>? = null
        for (block in blocks) {
            if (block.text == null) continue
            val range = find(quote, block) ?: continue
            // A block whose context matches wins at once. Otherwise the first bare match is kept
            // as a fallback.
            if (contextMatches(quote, block, range)) {
                return block to range
            }
            if (loose == null) {
                loose = block to range
            }
        }
        return loose
    }

    fun find(quote: AnchorQuote, block: AnchorBlock): AnchorTextRange? {
        val text = block.text ?: return null
        if (quote.exact.isEmpty()) return null
        // Only the first occurrence in the block is considered, so repeated text is disambiguated
        // by context only across blocks, not within one.
        val offset = text.indexOf(quote.exact)
        if (offset < 0) return null
        return AnchorTextRange(offset, quote.exact.length)
    }

    private fun contextMatches(quote: AnchorQuote, block: AnchorBlock, range: AnchorTextRange): Boolean {
        val text = block.text ?: return false
        val prefixStart = maxOf(0, range.location - quote.prefix.length)
        // The prefix window is cut at the start of the text. For example, at location 5 with a
        // 32-character prefix, only 5 characters are compared.
        val prefixEnd = prefixStart + minOf(range.location, quote.prefix.length)
        val prefixMatch = text.substring(prefixStart, prefixEnd)
        val suffixLength = maxOf(0, minOf(text.length - range.end, quote.suffix.length))
        val suffixMatch = text.substring(range.end, range.end + suffixLength)
        // Matching by endsWith in either direction accepts context that was truncated at a block
        // edge when the quote was made. The suffix check on line 318 mirrors this.
        val prefixOk = quote.prefix.isEmpty() || quote.prefix.endsWith(prefixMatch) || prefixMatch.endsWith(quote.prefix)
        val suffixOk = quote.suffix.isEmpty() || quote.suffix.startsWith(suffixMatch) || suffixMatch.startsWith(quote.suffix)
        return prefixOk && suffixOk
    }

    /**
     * Indexes text blocks by page so [candidates] only scans blocks on the
     * given pages.
     */
    class BlockOwnerIndex internal constructor(document: AnchorDocument) {
        private val blocks = document.blocks

        private val indicesByPage: Map<Int, List<Int>> = buildMap<Int, MutableList<Int>> {
            document.blocks.forEachIndexed { index, block ->
                if (block.kind == "figure" || block.kind == "table" || block.quads.isEmpty()) return@forEachIndexed
                for (page in block.quads.map { it.page }.toSet()) {
                    getOrPut(page) { mutableListOf() }.add(index)
                }
            }
        }

        fun candidates(pages: Collection<Int>): List<AnchorBlock> {
            val indices = pages.toSet().flatMapTo(mutableListOf<Int>()) { indicesByPage[it] ?: emptyList() }
            // The sorted set removes a block listed under several pages and restores document
            // order.
            return indices.toSortedSet().map { blocks[it] }
        }
    }
}
