/*
 * Builds a JSON reading AST for an open PDF from at most its first 500 pages, and reports each
 * build's outcome and duration to analytics. Pages are scanned one by one through Pdfium and fed
 * into a Corpus. A Corpus collects accepted lines, painted rules, page boxes and hyphenation
 * vocabulary, and can be enriched with glyph boxes from a separately opened core document. After
 * the scan, Corpus.settle builds the final estimator lines, optionally through a core line table.
 * The core document is closed at that point, while the line table stays open until the JSON is
 * produced. Structure estimation, figure-region detection, mention quads and page-turn resolution
 * are then merged by astJson into UTF-8 bytes, with an optional concurrent preview after the
 * fourth page and an optional record of stamped pages.
 */
package com.bradania.mendeley.reading

import android.graphics.RectF
import android.util.Log
import com.bradania.mendeley.annotations.MarginStampCleanup
import com.bradania.mendeley.core.CoreEmbeddedStructure
import com.bradania.mendeley.core.CoreLines
import com.bradania.mendeley.core.CorePageGlyphs
import com.bradania.mendeley.core.CorePdfDocument
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PageScan
import com.bradania.zotero.pdf.PaintOps
import com.bradania.mendeley.pdf.ReadingLine
import com.bradania.mendeley.pdf.TableGridBuilder
import com.bradania.mendeley.pdf.isRotated
import com.bradania.mendeley.translation.TranslationPageTurns
import com.bradania.mendeley.util.nowIso
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the heuristic reading AST of a PDF: page text and painted rules from
 * Pdfium (optionally helped by the core document), structure from
 * [DocumentStructureEstimator], figure regions from [FigureRegionDetector],
 * and citation mention quads from selection rectangles.
 */
object AstExtractor {
    /**
     * astJson writes this into every AST root as "schemaVersion", for the full AST and the preview
     * alike.
     */
    const val AST_SCHEMA_VERSION = 4

    /**
     * Upper bound on scanned pages: a 620-page document is built from pages 0 through 499 only.
     */
    private const val MAX_PAGES_SCANNED = 500

    /**
     * The preview launches right after the page at index PREVIEW_PAGES - 1 is added, that is,
     * after the fourth page.
     */
    private const val PREVIEW_PAGES = 4

    /**
     * Checked against the capped page count, so a 7-page document gets only the full AST and a
     * 9-page one also gets a preview.
     */
    private const val PREVIEW_MIN_PAGES = 8

    /**
     * The finally block reports to Analytics even when the build throws or is cancelled; ok is
     * true only when the inner builder returned, and the page count is reported as a UsageMeter
     * band.
     */
    suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        onPreview: (suspend (ByteArray) -> Unit)? = null,
        onStampPages: ((ReadingAstCache.StampPages) -> Unit)? = null,
    ): ByteArray {
        val pageCount = minOf(doc.pageCount(), MAX_PAGES_SCANNED)
        val started = System.currentTimeMillis()
        var built = false
        try {
            val json = buildAstJson(doc, fileId, pageCount, onPreview, onStampPages)
            built = true
            return json
        } finally {
            Analytics.astBuilt(
                ok = built,
                pages = UsageMeter.Band.pages(pageCount),
                durationMs = System.currentTimeMillis() - started,
                parser = "pdfium",
            )
        }
    }

    private suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        pageCount: Int,
        onPreview: (suspend (ByteArray) -> Unit)?,
        onStampPages: ((ReadingAstCache.StampPages) -> Unit)?,
    ): ByteArray {
        // Every page is added to this corpus in index order; the preview works on a snapshot of
        // it, never on the corpus itself.
        val corpus = Corpus()
        // Read once and shared by the preview and the final estimate.
        val facts = profileFacts(doc)
        // Only pages whose filed quarter-turn value is non-null get an entry, kept in page order;
        // these keys drive page-turn resolution later.
        val filedTurns = LinkedHashMap<Int, Int>()
        var preview: Job? = null
        // A StampPageReader is created only when a stamp callback was supplied, so read and pages
        // calls below are skipped otherwise.
        val stamps = if (onStampPages != null) StampPageReader(doc) else null
        // Pages whose characters the core document read.
        var throughCore = 0
        // Null when the core document cannot be opened or its page count disagrees with Pdfium's;
        // every page then goes through Pdfium's characters alone.
        val core = coreGlyphs(doc)
        var lineTable: CoreLines?
        try {
            // Read before any page is scanned, so the preview snapshot also carries it.
            corpus.embedded = core?.let { embeddedStructure(it, pageCount) }
            // coroutineScope returns only after every child it launched, including the preview
            // job, has completed.
            coroutineScope {
                for (page in 0 until pageCount) {
                    // The filed value is recorded for page turns and passed to pageSpaceHeight, so
                    // a page filed at one or three quarter turns uses its width as height.
                    val filed = doc.filedQuarterTurns(page)
                    if (filed != null) filedTurns[page] = filed
                    val scan = doc.scanPage(page)
                    val glyphs = core?.let { pageGlyphs(it, page) }
                    // Counts pages whose core glyphs were read; the count is used only in the log
                    // below.
                    if (glyphs != null) throughCore++
                    corpus.add(page, pageSpaceHeight(doc, page, filed), scan, glyphs?.boxes)
                    stamps?.read(page)
                    // With 10 pages the preview launches once, after page index 3; with 7 pages,
                    // or without onPreview, it never does.
                    if (onPreview != null && page + 1 == PREVIEW_PAGES && pageCount >= PREVIEW_MIN_PAGES) {
                        // Taken before launch, so pages added afterwards do not change the
                        // preview's lists or maps.
                        val snapshot = corpus.snapshot()
                        // Runs concurrently with the scanning of the remaining pages; previewAst
                        // catches its own failures and returns null, and the callback runs only on
                        // a non-null result.
                        preview = launch {
                            previewAst(doc, fileId, snapshot, facts)?.let { onPreview(it) }
                        }
                    }
                }
            }
            // The line table opens once every page is scanned.
            lineTable = corpus.settle(core)
        } finally {
            // The core document is closed whether the scan succeeded or threw; the line table and
            // embedded structure obtained from it remain referenced past this point.
            core?.close()
        }
        try {
            Log.i(
                "ReadingAst",
                "core glyphs on $throughCore of $pageCount pages" +
                    (if (core == null) " (no core document)" else "") +
                    ", line table " +
                    (if (lineTable == null) "not opened" else "of ${lineTable.count} rows"),
            )
            // Thrown when no scanned page kept a single line.
            if (corpus.isEmpty) throw NoTextLayer()
            // The final estimate is given ReadingDebug.sink as its debug log; a null result
            // becomes an IllegalStateException.
            val estimate = corpus.estimate(ReadingDebug.sink, facts) ?: error("no structure")
            val structure = DocumentFigureRegions.withoutCaptionCopies(estimate)
            // With fetchMissing false, only pages whose scan reported painted rects are probed for
            // figures; no page's rules are fetched again.
            val regionBlocks = detectFigureBlocks(
                doc, structure.blocks, pageCount, corpus.painted, corpus.pageBoxes, corpus.listings(),
                fetchMissing = false,
            )
            val judged = DocumentFigureRegions.mentionsOfFloatsOnly(structure, regionBlocks)
            // Mentions are located through Pdfium selection rectangles; mentions with no usable
            // rectangle are left out of the JSON.
            val mentions = mentionQuads(doc, judged.mentions)
            preview?.join()
            // The callback receives the stamp pages only when the reader is still trustworthy,
            // together with the number of pages scanned.
            stamps?.pages(pageCount)?.let { onStampPages?.invoke(it) }
            // Resolves turns for the pages that had a filed value, using three per-page lookups:
            // the filed value, one derived from page text, and one derived from glyph boxes.
            val resolved = TranslationPageTurns.read(
                filedTurns.keys,
                { page -> filedTurns[page] },
                { page -> TranslationPageTurns.fromText(doc.pageText(page)) },
                { page -> TranslationPageTurns.fromGlyphs(doc.pageGlyphBoxes(page)) },
            )
            // Unlike the preview, the final AST carries citation mentions and any resolved page
            // turns.
            return astJson(
                fileId = fileId,
                result = judged,
                mentions = mentions,
                regionBlocks = regionBlocks,
                pageTurns = TranslationPageTurns.record(resolved),
            )
        } finally {
            // The line table, if one was opened, is closed after the JSON is built or when
            // anything above throws.
            lineTable?.close()
        }
    }

    /** The page's height as an upright reader sees it, using its filed quarter turns. */
    internal suspend fun pageSpaceHeight(doc: OpenPdfDocument, page: Int): Float =
        pageSpaceHeight(doc, page, doc.filedQuarterTurns(page))

    /** An odd number of filed quarter turns swaps width and height. */
    internal suspend fun pageSpaceHeight(doc: OpenPdfDocument, page: Int, filed: Int?): Float {
        // Example: a 612 by 792 point page filed at 1 quarter turn yields 612; at 2 turns, or with
        // no filed value, it yields 792.
        val box = doc.pageSizePoints(page)
        val turns = filed ?: 0
        // mod, unlike %, is non-negative, so a filed value of -1 gives 1 and still swaps the
        // sides.
        return if (turns.mod(2) == 1) box.width.toFloat() else box.height.toFloat()
    }

    /** Opens the core document; null when it cannot be opened or disagrees with Pdfium. */
    internal suspend fun coreGlyphs(doc: OpenPdfDocument): CorePdfDocument? {
        // Opened on the Default dispatcher; cancellation is rethrown, while any other Throwable is
        // logged by class name and yields null.
        val core = try {
            withContext(Dispatchers.Default) { CorePdfDocument.open(doc.path) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("ReadingAst", "CorePdf not opened: ${e.javaClass.simpleName}")
            null
        } ?: return null
        // Compared with Pdfium's full page count, not with the count capped at MAX_PAGES_SCANNED.
        return ofPdfiumsPages(core, doc.pageCount())
    }

    /** Closes [core] and returns null when its page count differs from Pdfium's. */
    internal fun ofPdfiumsPages(core: CorePdfDocument, pdfiumPages: Int): CorePdfDocument? {
        // Example: the core reads 12 pages and Pdfium 13, so the core is closed here and null is
        // returned; the caller must not use or close it again.
        if (core.pageCount == pdfiumPages) return core
        Log.i(
            "ReadingAst",
            "core reads ${core.pageCount} pages, Pdfium $pdfiumPages: Pdfium's characters alone",
        )
        core.close()
        return null
    }

    /**
     * A failure here leaves embedded null, and structure estimation proceeds without embedded
     * structure.
     */
    private suspend fun embeddedStructure(core: CorePdfDocument, pages: Int): CoreEmbeddedStructure? =
        try {
            withContext(Dispatchers.Default) { core.embeddedStructure(pages) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ReadingAst", "embedded structure not read: ${e.javaClass.simpleName}")
            null
        }

    /**
     * A failure affects only this page: it gets no core glyphs and is added with Pdfium's
     * characters alone.
     */
    internal suspend fun pageGlyphs(core: CorePdfDocument, page: Int): CorePageGlyphs? =
        try {
            withContext(Dispatchers.Default) { core.glyphs(page) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ReadingAst", "CorePdf page $page not read: ${e.javaClass.simpleName}")
            null
        }

    /** An AST of the pages scanned so far; null when it cannot be built. */
    private suspend fun previewAst(
        doc: OpenPdfDocument,
        fileId: String,
        corpus: Corpus,
        facts: ProfileFacts,
    ): ByteArray? =
        runCatching {
            // Used only to log the preview's build time.
            val started = System.currentTimeMillis()
            // A null estimate makes the whole preview null, so onPreview is not called.
            val estimate = DocumentFigureRegions.withoutCaptionCopies(
                corpus.estimate(facts = facts) ?: return@runCatching null,
            )
            val regions = detectFigureBlocks(
                doc, estimate.blocks, corpus.pageCount, corpus.painted, corpus.pageBoxes, corpus.listings(),
                fetchMissing = false,
            )
            // Citation mentions are passed as an empty array and page turns are omitted; only the
            // final AST fills them in.
            astJson(
                fileId,
                DocumentFigureRegions.mentionsOfFloatsOnly(estimate, regions),
                JSONArray(),
                regions,
            ).also {
                Log.i(
                    "ReadingAst",
                    "preview of ${corpus.pageCount} pages ready after " +
                        "${System.currentTimeMillis() - started} ms",
                )
            }
        }.onFailure {
            // Any failure is logged by message and becomes null; the preview never fails the
            // build.
            Log.w("ReadingAst", "preview failed: ${it.message}")
        }.getOrNull()

    /**
     * Gathers the producer and creator products, the size of one page box and the margin stamps of
     * page index 0, which the estimator uses as layout facts.
     */
    internal suspend fun profileFacts(doc: OpenPdfDocument): ProfileFacts {
        val (producer, creator) = LayoutFingerprintFacts.producerAndCreator(doc)
        // When this box is missing, width and height fall back to 0f below.
        val box = LayoutFingerprintFacts.pageBoxes(doc, 1)[1]
        // Any failure other than cancellation while reading stamps leaves an empty stamp list.
        val stamps = try {
            MarginStampCleanup.stampsByPage(doc, setOf(0))[0]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: emptyList()
        return ProfileFacts(
            LayoutFingerprint.product(producer),
            LayoutFingerprint.product(creator),
            if (box != null) box.width.toFloat() else 0f,
            if (box != null) box.height.toFloat() else 0f,
            stamps,
        )
    }

    /** Scanned pages and their painted rules, turned into estimator lines on demand. */
    internal class Corpus(private val vocabulary: HyphenVocabulary.Builder = HyphenVocabulary.Builder()) {
        /**
         * Page indices here are zero-based, whereas painted and pageBoxes are keyed by page + 1.
         */
        private class Scanned(
            val page: Int,
            val height: Float,
            val lines: List<ReadingLine>,
            val characterGlyphs: IntArray? = null,
            val shownBox: Box? = null,
        )

        private val scanned = ArrayList<Scanned>()
        /**
         * Cache of built lines; while null the scanned pages are the source, and once set, pages,
         * pageCount and isEmpty read it instead.
         */
        private var made: List<List<DocumentStructureEstimator.Line>>? = null
        val painted = HashMap<Int, PaintOps>()
        val pageBoxes = HashMap<Int, Box>()

        /** The line table from [settle], read by [estimate]; closing stays with the caller. */
        private var settled: CoreLines? = null

        var embedded: CoreEmbeddedStructure? = null

        /**
         * Built lazily without line units, then cached: add must not be called after pages is
         * first read, because later pages would not reach the cache.
         */
        val pages: List<List<DocumentStructureEstimator.Line>>
            get() = made ?: scanned.map { page ->
                page.lines.map { make(it, page, units = null) }
            }.also { made = it }

        val pageCount: Int get() = made?.size ?: scanned.size

        /**
         * True when every page has no lines, including when no page was added.
         */
        val isEmpty: Boolean
            get() = made?.all { it.isEmpty() } ?: scanned.all { it.lines.isEmpty() }

        /** Keeps the page's lines that lie on the page box and are not rotated. */
        fun add(
            page: Int,
            pageHeight: Float,
            scan: PageScan,
            charBoxes: FloatArray? = null,
            shownBox: Box? = null,
        ) {
            // Stored under the one-based key used by detectFigureBlocks.
            val box = scan.pageBox?.let { Box.of(it) }
            box?.let { pageBoxes[page + 1] = it }
            // A line is kept only when it lies on the page box and isRotated rejects it neither by
            // page height nor by the core character boxes.
            val accepted = scan.lines.filter { line ->
                FigureRegionDetector.isOnPage(Box.of(line.rect), box) &&
                    !isRotated(line, pageHeight, charBoxes)
            }
            scanned.add(Scanned(page, pageHeight, accepted, scan.characterGlyphs, shownBox))
            scan.paintedRects?.let { painted[page + 1] = it }
            // The vocabulary receives the page's raw text, including text from lines rejected
            // above.
            vocabulary.addPageText(scan.rawText)
        }

        /**
         * Each line is built from the page's zero-based index, height and shown box, after which a
         * stray caption prefix is trimmed from it.
         */
        private fun make(
            line: ReadingLine, page: Scanned, units: LineUnits?,
        ): DocumentStructureEstimator.Line =
            DocumentStructureEstimator.trimStrayCaptionPrefix(
                DocumentStructureEstimator.Line.fromScan(
                    line,
                    page.page,
                    page.height,
                    units,
                    page.shownBox,
                ),
            )

        /**
         * Opens the core line table for the scanned rows and builds the final
         * lines from it; returns the table, or null when none was opened.
         */
        fun settle(core: CorePdfDocument?): CoreLines? {
            // Rows follow scanning order, page by page, which is the order the loop below walks to
            // assign row numbers.
            val rows = ArrayList<ReadingLineTable.Row>()
            for (page in scanned) {
                rows += ReadingLineTable.pageRows(page.page, page.height, page.lines, page.characterGlyphs)
            }
            // A table is requested only when a core document exists and at least one row carries
            // glyphs; an opening failure other than cancellation is logged and leaves none.
            val opened = if (core != null && rows.any { it.line.glyphs != null }) {
                try {
                    core.lines(ReadingLineTable.encode(rows))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("ReadingAst", "line table not opened: ${e.javaClass.simpleName}")
                    null
                }
            } else null
            // A table whose line count disagrees with the rows is closed and
            // every line is built without it.
            if (opened != null && opened.count != rows.size) {
                Log.w("ReadingAst", "line table: ${opened.count} lines for ${rows.size} rows")
                opened.close()
                made = scanned.map { page -> page.lines.map { make(it, page, null) } }
                return null
            }
            // row advances once per line across all pages; with 5 lines on the first page, the
            // third line of the second page gets row 7.
            var row = 0
            // The handle is closed if building the lines fails.
            try {
                // Null when no table was opened; in that case units stay null for every line.
                val digests = opened?.allUnits()
                made = scanned.map { page ->
                    page.lines.map { line ->
                        val units = if (opened != null && line.glyphs != null) {
                            // getOrNull yields null units when the digests are shorter than the
                            // row count.
                            digests?.getOrNull(row)
                        } else null
                        val built = make(line, page, units)
                        row += 1
                        // When a table is open, every line records its row, including lines
                        // without glyphs that received no units.
                        if (opened != null) built.tableRow = row - 1
                        built
                    }
                }
            } catch (e: Throwable) {
                opened?.close()
                throw e
            }
            // From here on made is the only source of lines; the table is kept for estimate, but
            // closing it stays with the caller.
            scanned.clear()
            settled = opened
            return opened
        }

        /** A copy sharing the scanned pages, for the preview. */
        fun snapshot(): Corpus = Corpus(vocabulary.copy()).also { copy ->
            copy.scanned += scanned
            copy.painted.putAll(painted)
            copy.pageBoxes.putAll(pageBoxes)
            copy.embedded = embedded
        }

        /** A block is a listing when more than half its lines are set in a typewriter face. */
        fun listings(): (DocumentStructureEstimator.Block) -> Boolean {
            // Holds the character keys of lines set in a typewriter face, taken from each line's
            // page and start character index.
            val typewriter = HashSet<Long>()
            for (line in pages.flatten()) {
                if (FaceClass.isTypewriterFace(line.fontName)) {
                    DocumentStructureEstimator.charKey(line.pageIndex, line.startCharIndex)?.let {
                        typewriter.add(it)
                    }
                }
            }
            // When no line is in a typewriter face, the predicate rejects every block.
            if (typewriter.isEmpty()) return { false }
            // Strict majority: 3 of 5 lines gives 6 > 5, a listing; 2 of 4 gives 4 > 4, not a
            // listing; an empty lineMap is never a listing.
            return { block ->
                block.lineMap.isNotEmpty() &&
                    block.lineMap.count {
                        DocumentStructureEstimator.charKey(it.pageIndex, it.pdfStartIndex) in typewriter
                    } * 2 > block.lineMap.size
            }
        }

        fun estimate(
            debugLog: ((String) -> Unit)? = null,
            facts: ProfileFacts = ProfileFacts(),
        ): DocumentStructureEstimator.Result? {
            // The vocabulary is built from all page text added so far, so a preview sees only its
            // first pages.
            val closedWorld = LineJoiner(vocabulary.build())
            return DocumentStructureEstimator(closedWorld, debugLog)
                .estimate(pages, facts, embedded, settled)
        }
    }

    /** Thrown when the document yields no text at all. */
    class NoTextLayer : IllegalStateException("no text layer")

    /**
     * Pages here are one-based, and doc calls subtract one before reading.
     */
    private suspend fun detectFigureBlocks(
        doc: OpenPdfDocument,
        blocks: List<DocumentStructureEstimator.Block>,
        pageCount: Int,
        painted: Map<Int, PaintOps>,
        pageBoxes: Map<Int, Box>,
        isListing: (DocumentStructureEstimator.Block) -> Boolean,
        fetchMissing: Boolean = true,
    ): List<DocumentStructureEstimator.Block> {
        // Caption pages plus the first 200 pages are probed.
        val indices = mutableSetOf<Int>()
        /**
         * Example: with 500 pages and a caption on page 340, pages 1 to 200 plus page 340 are
         * probed.
         */
        indices += blocks.mapNotNull { b ->
            if (b.kind == DocumentStructureEstimator.BlockKind.CAPTION) b.quads.firstOrNull()?.page
            else null
        }
        indices += 1..minOf(pageCount, 200)

        val allGraphics = HashMap<Int, FigureRegionDetector.PageGraphics>()
        /**
         * Pages are visited in ascending order, so opsByPage and the loop below run in page order;
         * pages with no paint operations are left out.
         */
        val opsByPage = LinkedHashMap<Int, PaintOps>().also { collected ->
            for (page in indices.sorted()) {
                (painted[page] ?: if (fetchMissing) doc.paintedRects(page - 1) else null)
                    ?.let { collected[page] = it }
            }
        }
        val rules = opsByPage.mapValues { (_, ops) -> ops.rects.map { Box.of(it) } }
        /**
         * Without a stored page box, the page size placed at the origin stands in as the box.
         */
        val boxes = opsByPage.mapValues { (page, _) ->
            pageBoxes[page] ?: doc.pageSizePoints(page - 1).let { size ->
                Box(0f, 0f, size.width.toFloat(), size.height.toFloat())
            }
        }
        /**
         * A page missing from the returned map keeps all of its rules below.
         */
        val runningRemoved = FigureRegionDetector.withoutRunningRules(rules, boxes)

        for ((page, paint) in opsByPage) {
            val size = doc.pageSizePoints(page - 1)
            val all = rules.getValue(page)
            val kept = runningRemoved[page] ?: all.indices.toList()
            val keptRules = kept.map { all[it] }
            // The area comes from the page size, not from the stored page box.
            val pageArea = size.width.toFloat() * size.height
            val result = FigureRegionDetector.detect(
                keptRules,
                pageArea,
                pageBoxes[page],
                BooleanArray(kept.size) { paint.hidden.getOrNull(kept[it]) == true },
            )
            if (!result.isEmpty) allGraphics[page] = result
        }
        /**
         * When no page yields graphics, no figure or table blocks of any kind are returned.
         */
        if (allGraphics.isEmpty()) return emptyList()

        val captions = DocumentFigureRegions.captionGeometry(blocks, allGraphics)
        val found = FigureRegionDetector.associateRegions(allGraphics, captions)
        val regions = DocumentFigureRegions.fencedFromProse(
            DocumentFigureRegions.regionsIncludingFigureText(found.regions, blocks, captions),
            blocks,
            captions,
        )
        val standalone = DocumentFigureRegions.standaloneBlocks(blocks, found.leftovers)
        val regionPieces = DocumentFigureRegions.unclaimedRuleFrames(
            allGraphics, captions, regions, standalone,
        )
        // Uncaptioned table candidates whose grid does not read as a table are dropped.
        val captionless = DocumentFigureRegions
            .uncaptionedTableBlocks(blocks, regionPieces, isListing)
            .mapNotNull { withRows(doc, it) }

        /**
         * Copied so regions keeps only the associated regions, while captionedRegions may gain
         * frames bound to captions above them.
         */
        val captionedRegions = HashMap(regions)
        val uncaptioned = DocumentFigureRegions.keepingIdentities(
            standalone,
            DocumentFigureRegions.bindingFramesToCaptionsAbove(
                captionless, captions, captionedRegions, blocks,
            ),
        )
        /**
         * Frames already decided per page, taken from uncaptioned candidates and from frames newly
         * bound to captions, against which standalone table pieces are dropped.
         */
        val decidedFrames = HashMap<Int, MutableList<Box>>()
        for (candidate in uncaptioned) {
            candidate.quads.firstOrNull()?.let { source ->
                decidedFrames.getOrPut(source.page) { mutableListOf() }.add(Box.of(source))
            }
        }
        for (caption in captions) {
            // A caption with no entry in regions but one in captionedRegions had its frame bound
            // above, so that frame joins the decided frames.
            if (regions[caption.id] == null) captionedRegions[caption.id]?.let { region ->
                decidedFrames.getOrPut(caption.page) { mutableListOf() }.add(region)
            }
        }
        /**
         * Captioned figure blocks come first, then the surviving standalone blocks, then the
         * uncaptioned ones.
         */
        return DocumentFigureRegions.figureBlocks(blocks, captionedRegions) +
            DocumentFigureRegions.droppingTablePieces(standalone, decidedFrames) +
            uncaptioned
    }

    /** The table block with its grid text, or null when its region does not read as a table. */
    private suspend fun withRows(
        doc: OpenPdfDocument,
        table: DocumentStructureEstimator.Block,
    ): DocumentStructureEstimator.Block? {
        // Only the first quad is read, and its page is converted to a zero-based index for the doc
        // calls.
        val quad = table.quads.firstOrNull() ?: return null
        val rect = RectF(quad.left, quad.top, quad.right, quad.bottom)
        val chars = doc.regionChars(quad.page - 1, rect)
        if (chars.isEmpty()) return null
        val grid = TableGridBuilder.build(chars, doc.regionRules(quad.page - 1, rect), rect)
        // Null when the region has no characters, the grid has no rows, or the grid does not read
        // as a table; otherwise only the block's text is replaced.
        return if (grid.rows.isNotEmpty() && DocumentFigureRegions.readsAsTable(grid)) {
            table.copying(text = DocumentFigureRegions.tableText(grid))
        } else null
    }

    /** One quad per mention: the bounding box of its selection rectangles. */
    private suspend fun mentionQuads(
        doc: OpenPdfDocument,
        mentions: List<DocumentStructureEstimator.Mention>,
    ): JSONArray {
        val out = JSONArray()
        for (mention in mentions) {
            // Example: start 40 with length 5 selects characters 40 through 44.
            val range = mention.start until (mention.start + mention.length)
            val rects = doc.selectionRects(mention.pageIndex, range)
            if (rects.isEmpty()) continue
            // top is the largest y and bottom the smallest, so y grows upward: rects (10, 700, 50,
            // 690) and (10, 688, 30, 678) give left 10, top 700, right 50 and bottom 678.
            val left = rects.minOf { it.left }
            val top = rects.maxOf { it.top }
            val right = rects.maxOf { it.right }
            val bottom = rects.minOf { it.bottom }
            // A mention with no width or no height is dropped.
            if (right <= left || top <= bottom) continue
            out.put(
                JSONObject()
                    .put(
                        "quad",
                        quadJson(
                            DocumentStructureEstimator.Quad(
                                page = mention.pageIndex + 1,
                                left = left,
                                top = top,
                                right = right,
                                bottom = bottom,
                            ),
                        ),
                    )
                    .put("targetBlockId", mention.targetBlockId)
                    .put("label", mention.label),
            )
        }
        return out
    }

    internal fun astJson(
        fileId: String,
        result: DocumentStructureEstimator.Result,
        mentions: JSONArray,
        regionBlocks: List<DocumentStructureEstimator.Block>,
        pageTurns: JSONObject? = null,
    ): ByteArray {
        // A heading whose every quad sits inside a figure region is relabelled as unknown.
        val figureFrames = regionBlocks.mapNotNull { block ->
            block.quads.firstOrNull()?.let { quad -> quad.page to Box.of(quad) }
        }
        val adjusted = result.blocks.map { block ->
            if (block.kind != DocumentStructureEstimator.BlockKind.HEADING ||
                block.quads.isEmpty()
            ) return@map block
            // A heading is relabelled only when all of its quads sit on that frame's page and
            // inside the widened frame, so a heading spanning two pages is never relabelled.
            val inside = figureFrames.any { (page, frame) ->
                block.quads.all { it.page == page && frame.inset(-4f, -4f).contains(Box.of(it)) }
            }
            if (!inside) return@map block
            // Only the fields listed here are carried over into the relabelled block.
            DocumentStructureEstimator.Block(
                id = block.id, kind = DocumentStructureEstimator.BlockKind.UNKNOWN,
                text = block.text, quads = block.quads, sectionId = block.sectionId,
                readingOrder = block.readingOrder, lineMap = block.lineMap,
                captionBlockId = block.captionBlockId,
            )
        }
        // Region blocks follow the text blocks in the blocks array.
        val blocks = adjusted + regionBlocks

        val root = JSONObject()
            .put("fileId", fileId)
            .put("schemaVersion", AST_SCHEMA_VERSION)
            .put("source", "heuristic")

        val outline = JSONArray()
        for (node in result.outline) outline.put(outlineJson(node))
        root.put("outline", outline)

        val blocksJson = JSONArray()
        for (block in blocks) blocksJson.put(blockJson(block))
        root.put("blocks", blocksJson)

        // Mentions are written even when the array is empty; builtAt is the time of serialization.
        root.put("citationMentions", mentions)
            .put("builtAt", nowIso())
        // pageTurns is omitted when it is null or has no keys.
        if (pageTurns != null && pageTurns.length() > 0) root.put("pageTurns", pageTurns)
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    private fun quadJson(quad: DocumentStructureEstimator.Quad): JSONObject =
        JSONObject()
            .put("top_left", JSONObject().put("x", quad.left).put("y", quad.top))
            .put("bottom_right", JSONObject().put("x", quad.right).put("y", quad.bottom))
            .put("page", quad.page)

    /**
     * Optional fields are written only when non-null, while sectionPath is written as an empty
     * array for every block.
     */
    private fun blockJson(block: DocumentStructureEstimator.Block): JSONObject {
        val json = JSONObject()
            .put("id", block.id)
            .put("kind", block.kind.wire)
            .put("quads", JSONArray().apply { block.quads.forEach { put(quadJson(it)) } })
            .put("readingOrder", block.readingOrder)
            .put(
                "lineMap",
                JSONArray().apply {
                    block.lineMap.forEach { line ->
                        put(
                            JSONObject()
                                .put("pageIndex", line.pageIndex)
                                .put("pdfStartIndex", line.pdfStartIndex)
                                .put("utf16Length", line.utf16Length)
                                .put("blockTextOffset", line.blockTextOffset)
                                .apply {
                                    // Each optional lineMap key appears only when its value is
                                    // non-null.
                                    line.fontSize?.let { put("fontSize", it) }
                                    line.legacyTail?.let { put("legacyTail", it) }
                                    line.legacyEdits?.let { put("legacyEdits", LineJoinRecords.editsJson(it)) }
                                    line.insertedSpaces?.let { put("insertedSpaces", JSONArray(it)) }
                                    line.omittedCharacters?.let { put("omittedCharacters", JSONArray(it)) }
                                },
                        )
                    }
                },
            )
            .put("sectionPath", JSONArray())
        block.text?.let { json.put("text", it) }
        block.sectionId?.let { json.put("sectionId", it) }
        block.captionBlockId?.let { json.put("captionBlockId", it) }
        block.headingLevel?.let { json.put("headingLevel", it) }
        block.continuesEntry?.let { json.put("continuesEntry", it) }
        block.inlineMath?.let { spans ->
            json.put(
                "inlineMath",
                JSONArray().apply {
                    spans.forEach { span ->
                        put(
                            JSONObject()
                                .put("blockTextOffset", span.blockTextOffset)
                                .put("utf16Length", span.utf16Length)
                                .put("quad", quadJson(span.quad))
                                .put("fontSize", span.fontSize)
                                .put("suppressed", span.suppressed),
                        )
                    }
                },
            )
        }
        block.scripts?.let { runs ->
            json.put(
                "scripts",
                JSONArray().apply {
                    runs.forEach { run ->
                        put(
                            JSONObject()
                                .put("blockTextOffset", run.blockTextOffset)
                                .put("utf16Length", run.utf16Length)
                                .put("kind", run.kind.wire)
                                .apply { if (run.gluedBefore) put("gluedBefore", true) }
                                .apply { if (run.gluedAfter) put("gluedAfter", true) },
                        )
                    }
                },
            )
        }
        return json
    }

    /**
     * Children are serialized recursively in their stored order.
     */
    private fun outlineJson(node: DocumentStructureEstimator.OutlineNode): JSONObject =
        JSONObject()
            .put("id", node.id)
            .put("title", node.title)
            .put("level", node.level)
            .put(
                "destination",
                JSONObject()
                    .put("page", node.destinationPage)
                    .put("point", JSONObject().put("x", node.destinationX).put("y", node.destinationY)),
            )
            .put("children", JSONArray().apply { node.children.forEach { put(outlineJson(it)) } })
            .put("blockIds", JSONArray(node.blockIds))

    /** Notes the pages carrying a download record; [pages] returns null once a read failed. */
    internal class StampPageReader(private val doc: OpenPdfDocument) {
        // Guarded by synchronizing on the set itself; trustworthy is volatile so that a failure is
        // seen across threads.
        private val stamped = HashSet<Int>()
        @Volatile private var trustworthy = true

        suspend fun read(page: Int) {
            // After the first failure, later pages are not checked.
            if (!trustworthy) return
            try {
                if (MarginStampCleanup.hasDownloadRecord(doc, page)) {
                    synchronized(stamped) { stamped.add(page) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ReadingAst", "stamp pages not noted: ${e.javaClass.simpleName}")
                // One failed page makes the whole record unusable, so pages returns null from then
                // on.
                trustworthy = false
            }
        }

        fun pages(scanned: Int): ReadingAstCache.StampPages? {
            if (!trustworthy) return null
            // A copy taken under the lock, so the returned record does not change with later
            // reads.
            val snapshot = synchronized(stamped) { stamped.toSet() }
            return ReadingAstCache.StampPages(snapshot, scanned)
        }
    }
}
