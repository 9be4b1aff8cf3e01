package com.bradania.mendeley.reading

import android.graphics.RectF
import android.util.Log
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfiumHyphen
import com.bradania.mendeley.util.nowIso
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds ast.json (outline, blocks, citation mentions) from a PDF's text layer and painted
 * graphics, using the heuristic [DocumentStructureEstimator].
 */
object AstExtractor {

    /**
     * Scans up to [MAX_PAGES_SCANNED] pages of [doc] and returns the ast.json bytes.
     *
     * [onPreview], when given, receives a preview AST built from the first pages of a long
     * document while the rest is still being scanned. Every build is reported to analytics,
     * whether it succeeds or not.
     */
    suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        onPreview: (suspend (ByteArray) -> Unit)? = null,
    ): ByteArray {
        val pages = minOf(doc.pageCount(), MAX_PAGES_SCANNED)
        val startedAt = System.currentTimeMillis()
        var ok = false
        return try {
            // ok flips only after the inner build returns, so an exception or a cancellation is
            // reported to analytics as a failed build.
            buildAstJson(doc, fileId, pages, onPreview).also { ok = true }
        } finally {
            // This runs on every exit path. The page band is the capped count, so a 900-page file
            // is reported as 500 pages.
            Analytics.astBuilt(
                success = ok,
                pageBand = UsageMeter.Band.pages(pages),
                durationMs = System.currentTimeMillis() - startedAt,
                source = "pdfium",
            )
        }
    }

    private suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        pageCount: Int,
        onPreview: (suspend (ByteArray) -> Unit)?,
    ): ByteArray {
        val corpus = Corpus()
        var preview: Job? = null
        // coroutineScope does not return until the launched preview job has also finished, so the
        // full estimate starts only after the preview is done.
        coroutineScope {
            for (index in 0 until pageCount) {
                corpus.add(index, doc.pageSizePoints(index).height.toFloat(), doc.pageScan(index))
                // Long documents publish a preview once the first pages are in; it works on a
                // snapshot so the scan can go on meanwhile.
                if (onPreview != null && preview == null &&
                    pageCount >= PREVIEW_MIN_PAGES && corpus.pageCount == PREVIEW_PAGES
                ) {
                    // The snapshot is taken on this thread before launch, so the preview never
                    // sees pages added later by the loop.
                    val snapshot = corpus.snapshot()
                    // A null from previewAst, whether there is no structure yet or the build
                    // failed, means onPreview is not called.
                    preview = launch { previewAst(doc, fileId, snapshot)?.let { onPreview(it) } }
                }
            }
        }
        // This also covers a zero-page document, and pages that have no text lines at all.
        if (corpus.isEmpty()) throw IllegalStateException("no text layer")

        // Only the full build passes the debug sink. The preview estimate runs without it.
        val estimate = corpus.estimate(ReadingDebug.sink) ?: throw IllegalStateException("no structure")
        val regionBlocks = detectFigureBlocks(doc, estimate.blocks, pageCount, corpus.painted)
        val result = DocumentFigureRegions.floatCaptionsOnly(estimate, regionBlocks)
        val mentions = mentionQuads(doc, result.mentions)
        // By this point the preview has already completed inside coroutineScope, so this join
        // returns without waiting.
        preview?.join()
        return astJson(fileId, result, mentions, regionBlocks)
    }

    /**
     * The preview structure for the pages scanned so far: no citation-mention quads, and
     * figure detection only uses painted rects already held by the corpus. Returns null when
     * there is no structure yet or the build fails.
     */
    private suspend fun previewAst(doc: OpenPdfDocument, fileId: String, corpus: Corpus): ByteArray? =
        runCatching {
            val started = System.currentTimeMillis()
            // A null estimate ends the preview quietly as null, not as a failure.
            val result = corpus.estimate() ?: return@runCatching null
            // fetchMissing is false so the preview never reads the document for pages it has not
            // scanned yet.
            val figureBlocks = detectFigureBlocks(doc, result.blocks, corpus.pageCount, corpus.painted,
                fetchMissing = false)
            // The preview carries an empty citationMentions array.
            val bytes = astJson(fileId, DocumentFigureRegions.floatCaptionsOnly(result, figureBlocks), JSONArray(),
                figureBlocks)
            Log.i(
                "ReadingAst",
                "preview of ${corpus.pageCount} pages ready after ${System.currentTimeMillis() - started} ms",
            )
            bytes
        }.onFailure {
            Log.w("ReadingAst", "preview failed: ${it.message}")
        }.getOrNull()

    /** Maps each mention's character range to one bounding quad, skipping empty or degenerate ones. */
    private suspend fun mentionQuads(
        doc: OpenPdfDocument,
        mentions: List<DocumentStructureEstimator.Mention>,
    ): JSONArray {
        val out = JSONArray()
        mentions.forEach { m ->
            val range = m.start until (m.start + m.length)
            val rects = doc.selectionRects(m.pageIndex, range)
            if (rects.isEmpty()) return@forEach
            // Rects are treated as y-up here, so the top is the largest value and the bottom the
            // smallest. For example, rects with top/bottom 700/688 and 686/674 give t=700 and
            // b=674.
            val l = rects.minOf { it.left }
            val r = rects.maxOf { it.right }
            val t = rects.maxOf { it.top }
            val b = rects.minOf { it.bottom }
            // A zero-width or zero-height union would give a degenerate quad, so the mention is
            // dropped instead.
            if (r <= l || t <= b) return@forEach
            out.put(JSONObject()
                .put("quad", quadJson(DocumentStructureEstimator.Quad(m.pageIndex + 1, l, t, r, b)))
                .put("targetBlockId", m.targetBlockId)
                .put("label", m.label))
        }
        return out
    }

    /**
     * Serializes a finished estimate, its citation-mention quads and the figure-region blocks
     * to ast.json bytes.
     */
    internal fun astJson(
        fileId: String,
        result: DocumentStructureEstimator.Result,
        mentions: JSONArray,
        regionBlocks: List<DocumentStructureEstimator.Block>,
    ): ByteArray {
        // Headings lying entirely inside a figure region are demoted to unknown blocks.
        val captionBoxes = regionBlocks.mapNotNull { it.quads.firstOrNull()?.let { q -> q.page to Box.of(q) } }
        // A heading is demoted only when every one of its quads is on the zone's page and inside
        // the zone inset by -4 on each axis. All other fields are kept unchanged.
        val figureOwned = result.blocks.map { block ->
            if (block.kind == DocumentStructureEstimator.BlockKind.HEADING && block.quads.isNotEmpty() &&
                captionBoxes.any { (page, zone) ->
                    block.quads.all { it.page == page && zone.inset(-4f, -4f).contains(Box.of(it)) }
                }) DocumentStructureEstimator.Block(block.id, DocumentStructureEstimator.BlockKind.UNKNOWN,
                block.text, block.quads, block.sectionId, block.readingOrder, block.lineMap,
                block.captionBlockId) else block
        }
        // Region blocks are written after all estimator blocks, in that order.
        val allBlocks = figureOwned + regionBlocks
        val blocks = JSONArray()
        val outline = JSONArray()
        result.outline.forEach { outline.put(outlineJson(it)) }
        allBlocks.forEach { block -> blocks.put(blockJson(block)) }
        return JSONObject().put("fileId", fileId).put("schemaVersion", AST_SCHEMA_VERSION)
            // `source` marks the AST as produced by the heuristic estimator.
            .put("source", "heuristic")
            .put("outline", outline).put("blocks", blocks)
            .put("citationMentions", mentions).put("builtAt", nowIso())
            .toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Detects figure regions from painted rects on the captioned pages and the first 200
     * pages. Pages without cached rects are read from the document only when [fetchMissing]
     * is set.
     */
    private suspend fun detectFigureBlocks(
        doc: OpenPdfDocument,
        captionBlocks: List<DocumentStructureEstimator.Block>,
        pageCount: Int,
        painted: Map<Int, List<RectF>>,
        fetchMissing: Boolean = true,
    ): List<DocumentStructureEstimator.Block> {
        val geometry = DocumentFigureRegions.captionGeometry(captionBlocks)
        val allPages = geometry.map { it.page }.toMutableSet()
        // Page numbers are one-based here. Every page up to 200 is checked, and later pages are
        // checked only when a caption sits on them.
        for (page in 1..minOf(pageCount, 200)) allPages.add(page)
        val regions = HashMap<Int, FigureRegionDetector.PageGraphics>()
        for (pageNumber in allPages.sorted()) {
            // painted is keyed by one-based page numbers, which matches Corpus.add storing page +
            // 1. Pages missing from the cache are either read from the document or skipped.
            val boxes = painted[pageNumber] ?: if (fetchMissing) doc.paintedRects(pageNumber - 1) else null
            if (boxes == null) continue
            val page = doc.pageSizePoints(pageNumber - 1)
            // Painted rects are y-down; the detector works on y-up boxes.
            val detected = FigureRegionDetector.detect(
                boxes.map { Box(it.left, it.bottom, it.right, it.top) },
                page.width.toFloat() * page.height,
            )
            if (detected.isEmpty) continue
            regions[pageNumber] = detected
        }
        // With no regions on any page, there are no figure blocks and no standalone blocks.
        if (regions.isEmpty()) return emptyList()
        val association = FigureRegionDetector.associateRegions(regions, geometry)
        val rescued = DocumentFigureRegions.regionsIncludingFigureText(association.regions, captionBlocks)
        return DocumentFigureRegions.figureBlocks(captionBlocks, rescued)
            // Regions left without a caption still become standalone blocks.
            .plus(DocumentFigureRegions.standaloneBlocks(captionBlocks, association.leftovers))
    }

    /**
     * Coordinates are written as given, in the y-up space of the quad.
     */
    private fun quadJson(quad: DocumentStructureEstimator.Quad) =
        JSONObject().put("top_left", JSONObject().put("x", quad.left).put("y", quad.top))
            .put("bottom_right", JSONObject().put("x", quad.right).put("y", quad.bottom))
            .put("page", quad.page)

    private fun blockJson(block: DocumentStructureEstimator.Block): JSONObject {
        val json = JSONObject().put("id", block.id).put("kind", block.kind.wire)
        val quads = JSONArray()
        block.quads.forEach { quads.put(quadJson(it)) }
        val lineMap = JSONArray()
        block.lineMap.forEach { position ->
            val line = JSONObject().put("pageIndex", position.pageIndex)
                .put("pdfStartIndex", position.pdfStartIndex)
                .put("utf16Length", position.utf16Length)
                .put("blockTextOffset", position.blockTextOffset)
            // Optional fields are left out of the JSON when they are null, rather than written as
            // JSON null.
            position.fontSize?.let { line.put("fontSize", it.toDouble()) }
            position.legacyTail?.let { line.put("legacyTail", it) }
            position.legacyEdits?.let { line.put("legacyEdits", LineJoinRecords.editsJson(it)) }
            lineMap.put(line)
        }
        json.put("quads", quads).put("readingOrder", block.readingOrder).put("lineMap", lineMap)
            // Always empty; written so the field is present.
            .put("sectionPath", JSONArray())
        block.text?.let { json.put("text", it) }
        block.sectionId?.let { json.put("sectionId", it) }
        // Links caption text back to its figure or table block.
        block.captionBlockId?.let { json.put("captionBlockId", it) }
        // Omitted when the block carries no inline-math spans.
        block.inlineMath?.let { spans ->
            val math = JSONArray()
            spans.forEach { span ->
                math.put(JSONObject().put("blockTextOffset", span.blockTextOffset)
                    .put("utf16Length", span.utf16Length).put("quad", quadJson(span.quad))
                    .put("fontSize", span.fontSize.toDouble()).put("suppressed", span.suppressed))
            }
            json.put("inlineMath", math)
        }
        return json
    }

    private fun outlineJson(node: DocumentStructureEstimator.OutlineNode): JSONObject {
        val children = JSONArray()
        node.children.forEach { children.put(outlineJson(it)) }
        // Outline nodes are serialized depth-first, so the nesting of children is preserved.
        return JSONObject().put("id", node.id).put("title", node.title).put("level", node.level)
            .put("destination", JSONObject().put("page", node.destinationPage)
                .put("point", JSONObject().put("x", node.destinationX).put("y", node.destinationY)))
            .put("children", children).put("blockIds", JSONArray(node.blockIds))
    }

    /** Text lines, painted graphics and hyphenation vocabulary collected page by page for the estimator. */
    private class Corpus {
        /**
         * The list index is the zero-based page index, in scan order.
         */
        val pages = ArrayList<List<DocumentStructureEstimator.Line>>()
        val painted = HashMap<Int, List<RectF>>()
        private val joinVocabulary = mutableSetOf<Pair<String, String>>()
        private val plainJoinWords = mutableSetOf<String>()
        private val hyphenVocabulary = mutableSetOf<String>()
        val pageCount: Int get() = pages.size
        fun isEmpty() = pages.all { it.isEmpty() }

        fun add(page: Int, pageHeight: Float, scan: OpenPdfDocument.PageScan) {
            // Font sizes are rounded to the nearest half point before anything reads them.
            val rounded = scan.lines.map { raw ->
                val size = Math.round(raw.fontSize * 2) / 2f
                val line = DocumentStructureEstimator.Line(page, pageHeight, raw.text,
                    raw.rect.left, raw.rect.top, raw.rect.right, raw.rect.bottom, size, raw.isBold,
                    raw.fontName, raw.startCharIndex,
                    mathFontRatio = raw.mathFontRatio, significantSizes = raw.significantSizes,
                    joinsNext = raw.joinsNext)
                // Math-run quads are built with one-based page numbers and clipped using the
                // rounded font size.
                line.mathRuns = raw.mathRuns.map { run ->
                    InlineMathRules.Run(run.textOffset, run.length,
                        InlineMathRules.clippedInlineQuad(
                            DocumentStructureEstimator.Quad(
                                page + 1, run.left, run.top, run.right, run.bottom,
                            ),
                            size,
                        ))
                }
                // The trimmed line is the value kept for the page, so every stored line has
                // already had a stray caption prefix trimmed.
                DocumentStructureEstimator.trimStrayCaptionPrefix(line)
            }
            pages.add(rounded)
            // Pages that come with no painted rects are left out of the map, so detectFigureBlocks
            // may read them later.
            scan.paintedRects?.let { painted[page + 1] = it }
            harvestVocabulary(scan.rawText)
        }

        // Collects word pairs split by a hyphen marker, plus hyphenated and plain word keys,
        // for the line joiner's hyphen vocabulary.
        private fun harvestVocabulary(rawText: String) {
            hyphenPair.findAll(rawText).forEach { m ->
                val pair = HyphenVocabulary.wordKey(m.groupValues[1]) to HyphenVocabulary.wordKey(m.groupValues[2])
                // A pair is recorded only when both halves still give a non-empty word key.
                if (pair.first.isNotEmpty() && pair.second.isNotEmpty()) joinVocabulary.add(pair)
            }
            rawText.split(whitespace).forEach { token ->
                if (token.contains(PdfiumHyphen.PAGE_TEXT_CHAR) || token.contains(PdfiumHyphen.CHAR_LIST_CHAR)) return@forEach
                // A token containing a plain '-' goes into the hyphenated vocabulary. Any other
                // token counts as a plain word if its key is non-empty.
                if ('-' in token) hyphenVocabulary.add(HyphenVocabulary.hyphenKey(token))
                else HyphenVocabulary.wordKey(token).takeIf { it.isNotEmpty() }?.let { plainJoinWords.add(it) }
            }
        }

        /**
         * The snapshot gets new collections and new line objects, but the painted rect lists are
         * the same list instances.
         */
        fun snapshot(): Corpus = Corpus().also { copy ->
            copy.pages.addAll(pages.map { lines -> lines.map { copyLine(it) } })
            // Copying the map means later pages added to the original never show up in the
            // snapshot.
            copy.painted.putAll(painted)
            copy.joinVocabulary.addAll(joinVocabulary)
            copy.plainJoinWords.addAll(plainJoinWords)
            copy.hyphenVocabulary.addAll(hyphenVocabulary)
        }

        // Lines carry mutable math runs, so a snapshot gets its own line objects.
        private fun copyLine(line: DocumentStructureEstimator.Line): DocumentStructureEstimator.Line =
            DocumentStructureEstimator.Line(line.pageIndex, line.pageHeight, line.text, line.left, line.top,
                line.right, line.bottom, line.fontSize, line.isBold, line.fontName, line.startCharIndex,
                line.mathFontRatio, line.significantSizes, line.joinsNext).apply { mathRuns = line.mathRuns }

        /** Estimates the structure of every page scanned so far. */
        fun estimate(debugLog: ((String) -> Unit)? = null): DocumentStructureEstimator.Result? =
            DocumentStructureEstimator(
                LineJoiner(HyphenVocabulary(joinVocabulary, plainJoinWords, hyphenVocabulary)), debugLog,
            ).estimate(pages)
    }

    /**
     * Pages beyond this limit are never scanned, and never appear in the AST.
     */
    private const val MAX_PAGES_SCANNED = 500
    private const val AST_SCHEMA_VERSION = 4
    private val hyphenPair = Regex("([^\\s\\uFFFE\\u0002]+)[\\uFFFE\\u0002]([^\\s\\uFFFE\\u0002]+)")
    private val whitespace = Regex("\\s+")

    /** Pages scanned before a preview AST is published. */
    private const val PREVIEW_PAGES = 4
    /** Smallest document that gets a preview. */
    private const val PREVIEW_MIN_PAGES = 8
}
