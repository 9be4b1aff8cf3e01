/*
 * Turns an open PDF into the reading AST as UTF-8 JSON bytes. Pages are scanned one by one into a
 * Corpus, which settles them into estimator lines; those lines carry units from a core line table
 * when one opens and matches. The structure estimate is then refined with figure and table regions
 * detected from painted geometry, and finally with citation mentions resolved to page quads. The
 * public buildAstJson wraps the private one to report timing and success, while the private one
 * owns two native handles, the core document and the line table, each closed in its own finally
 * block. For long documents a preview AST is built concurrently from a corpus snapshot, and stamp
 * pages are noted during the scan and handed over at the end.
 */
package com.bradania.zotero.reading

import android.graphics.RectF
import android.util.Log
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.core.CoreLines
import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageScan
import com.bradania.zotero.pdf.PaintOps
import com.bradania.zotero.pdf.ReadingLine
import com.bradania.zotero.pdf.TableGridBuilder
import com.bradania.zotero.pdf.fillsThePage
import com.bradania.zotero.pdf.isRotated
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.reading.citation.InTextCitation
import com.bradania.mendeley.util.nowIso
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.HashSet
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.mendeley.reading.ReadingDebug

/**
 * Builds the reading AST JSON of a PDF from its text layer, together with its
 * figure and table regions and its citation mentions.
 */
object AstExtractor {

    /** Most pages read from one document. */
    private const val MAX_PAGES_SCANNED = 500

    /** Schema version this extractor emits. */
    const val AST_SCHEMA_VERSION = 4

    /**
     * A preview is launched right after the fourth page (index 3) is added, and only when at least
     * eight pages are scanned. For example, a 6-page document gets no preview, while a 20-page one
     * gets a preview covering pages 1 to 4.
     */
    private const val PREVIEW_PAGES = 4
    private const val PREVIEW_MIN_PAGES = 8

    /**
     * Builds the AST of [doc] and reports the build, successful or not, to
     * [Analytics].
     */
    suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        onPreview: (suspend (ByteArray) -> Unit)? = null,
        onStampPages: ((ReadingAstCache.StampPages) -> Unit)? = null,
    ): ByteArray {
        // Pages beyond MAX_PAGES_SCANNED are neither read nor counted. A 700-page file is treated
        // as 500 pages, both for extraction and for the page band reported to analytics.
        val pageCount = minOf(doc.pageCount(), MAX_PAGES_SCANNED)
        val startedAt = System.currentTimeMillis()
        // succeeded is set inside also, only after the inner build has returned, so an exception
        // or cancellation anywhere in the build leaves it false when the finally block reports.
        var succeeded = false
        try {
            return buildAstJson(doc, fileId, pageCount, onPreview, onStampPages).also { succeeded = true }
        } finally {
            // This runs in finally, so a failing build is still reported with its elapsed time
            // before the exception propagates.
            Analytics.astBuilt(
                succeeded, UsageMeter.Band.pages(pageCount),
                System.currentTimeMillis() - startedAt, "pdfium",
            )
        }
    }

    /**
     * Builds in four stages: scan every page into the corpus, settle the corpus into estimator
     * lines, estimate structure and figure regions, then resolve mentions and serialize. It throws
     * NoTextLayer when no page kept a line, and IllegalStateException when the estimator returns
     * no result.
     */
    private suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        pageCount: Int,
        onPreview: (suspend (ByteArray) -> Unit)?,
        onStampPages: ((ReadingAstCache.StampPages) -> Unit)?,
    ): ByteArray {
        val corpus = Corpus()
        val facts = profileFacts(doc)
        var preview: Job? = null
        // The stamp reader exists only when a consumer wants stamp pages, so hasDownloadRecord is
        // queried only in that case.
        val stamps = if (onStampPages != null) StampPageReader(doc) else null
        // Counts the pages whose glyphs came from the core document, for the log line after the
        // scan.
        var throughCore = 0
        // This is null when the core document cannot be opened or disagrees with Pdfium's page
        // count. Every later core use is then skipped, and Pdfium's characters alone are used.
        val core = coreGlyphs(doc)
        // The core document is only needed until the line table is settled.
        val lines = try {
            // The embedded structure is read before the page loop because its section anchors feed
            // each page scan; a page with no anchor entry scans with an empty list.
            corpus.embedded = core?.let { embeddedStructure(it, pageCount) }
            val anchors = sectionAnchorsByPage(corpus.embedded)
            // coroutineScope returns only after the preview coroutine launched inside it has
            // finished, and it cancels the preview if a page scan throws.
            coroutineScope {
                // Pages are read one at a time; once enough of a long document is
                // in, a preview is built from a snapshot of the corpus.
                for (page in 0 until pageCount) {
                    // A page whose core glyphs fail to read falls back to Pdfium characters for
                    // that page only; the core document stays in use for later pages.
                    val glyphs = core?.let { pageGlyphs(it, page) }
                    if (glyphs != null) throughCore++
                    val scan = doc.pageScan(page, ReadingDebug.sink, glyphs, anchors[page].orEmpty())
                    // Page height in points, used both for the fills-the-page test and for the
                    // rotation test when the page is added.
                    val height = doc.pageSizePoints(page).height.toFloat()
                    // Char boxes are fetched only for pages where some line fills the page.
                    val charBoxes = if (scan.lines.any { it.fillsThePage(height) }) doc.charBoxes(page) else null
                    corpus.add(page, height, scan, charBoxes)
                    // Stamps are read in page order after each page is added; after one failed
                    // read, the reader skips all later pages.
                    stamps?.read(page)
                    // page + 1 == PREVIEW_PAGES holds for exactly one loop iteration, so at most
                    // one preview is launched.
                    if (onPreview != null && pageCount >= PREVIEW_MIN_PAGES && page + 1 == PREVIEW_PAGES) {
                        // The snapshot has its own lists and maps, so the preview estimates from
                        // the pages read so far while this loop keeps adding pages to the original
                        // corpus.
                        val snapshot = corpus.snapshot()
                        preview = launch {
                            // A null preview, from a failed or empty estimate, is not delivered.
                            previewAst(doc, fileId, snapshot, facts)?.let { onPreview(it) }
                        }
                    }
                }
            }
            // settle must run after all pages are added, because it numbers table rows in page and
            // line order and then clears the scanned pages. The line table it returns outlives the
            // core document and is closed in the second finally block.
            corpus.settle(core)
        } finally {
            // The core document is closed whether or not settle succeeded; the line table is
            // closed separately after the build.
            core?.close()
        }
        try {
            Log.i(
                "ReadingAst",
                "core glyphs on $throughCore of $pageCount pages" +
                    (if (core == null) " (no core document)" else "") +
                    ", line table " + (if (lines == null) "not opened" else "of ${lines.count} rows"),
            )
            // The check runs after settle, so it tests the settled lines. A document where no page
            // kept any line ends here with NoTextLayer.
            if (corpus.isEmpty()) throw NoTextLayer()
            // The estimate goes through withoutCaptionCopies before any region work, so the figure
            // pass and the mention filtering see the same blocks.
            val estimate = DocumentFigureRegions.withoutCaptionCopies(
                corpus.estimate(ReadingDebug.sink, facts)
                    ?: throw IllegalStateException("no structure"),
            )
            // The full build fetches painted ops for pages the scan did not record, because
            // fetchMissing defaults to true; the preview does not.
            val regionBlocks = detectFigureBlocks(
                doc, estimate.blocks, pageCount, corpus.painted, corpus.pageBoxes, corpus.listings(),
            )
            val result = DocumentFigureRegions.mentionsOfFloatsOnly(estimate, regionBlocks)
            // Headings wholly inside a detected region are demoted before footnote mentions are
            // computed, so the footnote pass sees the final block kinds.
            val blocks = astBlocks(result, regionBlocks)
            // Footnote mentions are appended to the estimator's mentions, and all of them are
            // resolved to quads together.
            val footnotes = DocumentStructureEstimator.footnoteMentions(
                blocks, endnoteBlockIds(fileId, blocks),
            )
            // Linked markers are applied only after quads exist, because matching a marker to an
            // existing mention compares page quads.
            val mentions = withLinkedMentions(
                doc, mentionQuads(doc, result.mentions + footnotes), result.linkedMarkers,
            )
            // The final AST is returned only after any preview has finished.
            preview?.join()
            // Stamp pages are handed over only when the reader never failed, since pages() returns
            // null after any read failure.
            stamps?.let { reader ->
                reader.pages(pageCount)?.let { onStampPages?.invoke(it) }
            }
            return astJson(fileId, result.outline, blocks, mentions)
        } finally {
            // The line table stays open through estimation, figure detection and mention
            // resolution, and it is closed even when any of them throws.
            lines?.close()
        }
    }

    /**
     * The ids of the blocks that [endnoteIds] reports as endnotes, read from
     * the AST of [blocks] and limited to ids present among them.
     */
    internal fun endnoteBlockIds(
        fileId: String,
        blocks: List<DocumentStructureEstimator.Block>,
        endnoteIds: (ByteArray) -> ByteArray? = BradaniaCore::readingEndnoteIds,
    ): Set<String> {
        // When no block is a paragraph or unknown, the endnote call is skipped and the result is
        // an empty set.
        if (blocks.none {
                it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH ||
                    it.kind == DocumentStructureEstimator.BlockKind.UNKNOWN
            }) return emptySet()
        // The blocks are serialized into an AST with no outline and no mentions, and passed to
        // endnoteIds. Its bytes are read as a UTF-8 JSON array of ids. Any failure other than
        // cancellation, including malformed JSON, yields an empty set.
        val ids = try {
            endnoteIds(astJson(fileId, emptyList(), blocks, JSONArray()))
                ?.let { JSONArray(it.toString(Charsets.UTF_8)) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        } ?: return emptySet()
        // Ids not among the blocks are dropped, and duplicates collapse. For example, a returned
        // ["b3","b9","b3"] with blocks b1 to b5 gives {b3}.
        val present = blocks.mapTo(HashSet<String>()) { it.id }
        return (0 until ids.length()).mapNotNullTo(HashSet<String>()) { i ->
            ids.optString(i).takeIf { it in present }
        }
    }

    /** Opens the core document for [doc], or null when it cannot be opened or reads another page count. */
    internal suspend fun coreGlyphs(doc: OpenPdfDocument): CorePdfDocument? {
        // Opening runs on Dispatchers.Default. Any failure other than cancellation is logged by
        // exception class only and treated as having no core document.
        val core = try {
            withContext(Dispatchers.Default) { doc.openCoreGlyphs() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("ReadingAst", "CorePdf not opened: ${e.javaClass.simpleName}")
            null
        } ?: return null
        // A mismatched core document is closed here, so the caller gets either a usable handle or
        // nothing to close.
        return ofPdfiumsPages(core, doc.pageCount())
    }

    /** [core] when it reads as many pages as Pdfium; otherwise it is closed and null returned. */
    internal fun ofPdfiumsPages(core: CorePdfDocument, pdfiumPages: Int): CorePdfDocument? {
        // Page indexes are shared between the two readers, so any disagreement in count rejects
        // the whole core document. For example, a core count of 12 against Pdfium's 13 returns
        // null.
        if (core.pageCount == pdfiumPages) return core
        Log.i("ReadingAst", "core reads ${core.pageCount} pages, Pdfium $pdfiumPages: Pdfium's characters alone")
        core.close()
        return null
    }

    /**
     * Runs on the default dispatcher and is given the scanned page count. Only an Exception is
     * caught, logged and turned into null; the estimate then runs without embedded structure.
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
     * Links each marker to its entry: a reference mention already under the
     * marker is retargeted when it carries a single number, otherwise a new
     * mention is made from the text under the marker.
     */
    private suspend fun withLinkedMentions(
        doc: OpenPdfDocument,
        mentions: JSONArray,
        markers: List<LinkedMarker>,
    ): JSONArray {
        if (markers.isEmpty()) return mentions
        // existing is captured before the loop, so mentions added for earlier markers are never
        // matched by later ones.
        val existing = (0 until mentions.length()).map { mentions.getJSONObject(it) }
        for (marker in markers) {
            // Only the first reference mention overlapping the marker is taken.
            val under = existing.firstOrNull { mention ->
                mention.optString("kind") == CitationMention.Kind.REFERENCE.wire && run {
                    val quad = mention.getJSONObject("quad")
                    val tl = quad.getJSONObject("top_left")
                    val br = quad.getJSONObject("bottom_right")
                    // Quads carry one-based pages while markers use zero-based indexes. The
                    // overlap test treats y as growing upward: the mention's top-left y must
                    // exceed the marker's bottom, and its bottom-right y must lie below the
                    // marker's top.
                    quad.getInt("page") == marker.pageIndex + 1 &&
                        tl.getDouble("x") < marker.right && br.getDouble("x") > marker.left &&
                        br.getDouble("y") < marker.top && tl.getDouble("y") > marker.bottom
                }
            }
            if (under != null) {
                // The mention is retargeted only when the first citation parsed from its label has
                // exactly one number. For example, "[4]" moves to the marker's entry, while
                // "[4,5]" keeps its target. In either case the marker creates no new mention.
                if (under.getString("targetBlockId") != marker.entryBlockId &&
                    InTextCitation.mentions(under.getString("label")).firstOrNull()?.numbers?.size == 1
                ) {
                    under.put("targetBlockId", marker.entryBlockId)
                }
                continue
            }
            // The marker box keeps PDF order, with top above bottom, and is passed as a RectF in
            // that order.
            val box = RectF(marker.left, marker.top, marker.right, marker.bottom)
            // A character is kept only when its centre lies inside the marker bounds, so glyphs
            // that merely overlap the edge do not enter the label.
            val inside = doc.regionChars(marker.pageIndex, box).filter { c ->
                val cx = (c.left + c.right) / 2
                val cy = (c.bottom + c.top) / 2
                cx >= marker.left && cx <= marker.right && cy >= marker.bottom && cy <= marker.top
            }
            if (inside.isEmpty()) continue
            // The label spans from the lowest to the highest kept character index, so any
            // characters between them are included even if they fall outside the box.
            val label = doc.selectedText(
                marker.pageIndex, inside.minOf { it.index }..inside.maxOf { it.index },
            ).trim()
            // Empty labels and labels over 80 characters are dropped. A new mention takes the
            // marker's own bounds as its quad, not the bounds of its text.
            if (label.isNotEmpty() && label.length <= 80) {
                mentions.put(
                    JSONObject()
                        .put(
                            "quad",
                            quadJson(
                                DocumentStructureEstimator.Quad(
                                    marker.pageIndex + 1, marker.left, marker.top, marker.right, marker.bottom,
                                ),
                            ),
                        )
                        .put("targetBlockId", marker.entryBlockId)
                        .put("label", label)
                        .put("kind", CitationMention.Kind.REFERENCE.wire),
                )
            }
        }
        return mentions
    }

    /**
     * Glyphs are read on the default dispatcher. An Exception gives null, so only that page falls
     * back to Pdfium characters.
     */
    private suspend fun pageGlyphs(core: CorePdfDocument, page: Int): CorePageGlyphs? =
        try {
            withContext(Dispatchers.Default) { core.glyphs(page) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ReadingAst", "CorePdf page $page not read: ${e.javaClass.simpleName}")
            null
        }

    /** An AST of the pages read so far, without citation mentions; null when it cannot be built. */
    internal suspend fun previewAst(
        doc: OpenPdfDocument,
        fileId: String,
        corpus: Corpus,
        facts: ProfileFacts,
    ): ByteArray? = runCatching {
        // Any Throwable from this build, cancellation included, is caught by runCatching, logged
        // and returned as null.
        val startedAt = System.currentTimeMillis()
        val estimate = DocumentFigureRegions.withoutCaptionCopies(
            corpus.estimate(facts = facts) ?: return@runCatching null,
        )
        // fetchMissing = false keeps the preview from reading painted ops from the document; it
        // uses only what the snapshot recorded, and it carries no citation mentions.
        val regions = detectFigureBlocks(
            doc, estimate.blocks, corpus.pageCount, corpus.painted, corpus.pageBoxes, corpus.listings(),
            fetchMissing = false,
        )
        val result = DocumentFigureRegions.mentionsOfFloatsOnly(estimate, regions)
        astJson(fileId, result.outline, astBlocks(result, regions), JSONArray()).also {
            Log.i(
                "ReadingAst",
                "preview of ${corpus.pageCount} pages ready after " +
                    "${System.currentTimeMillis() - startedAt} ms",
            )
        }
    }.onFailure { thrown ->
        Log.w("ReadingAst", "preview failed: ${thrown.message}")
    }.getOrNull()

    /**
     * The per-document facts the estimator uses: producer and creator, the
     * first page's box, and the margin stamps of the first page (empty when
     * they cannot be read).
     */
    internal suspend fun profileFacts(doc: OpenPdfDocument): ProfileFacts {
        val (producer, creator) = LayoutFingerprintFacts.producerAndCreator(doc)
        // pageBoxes is asked for one page and read by key 1, a one-based page number. A missing
        // box becomes a width and height of 0f.
        val pageBox = LayoutFingerprintFacts.pageBoxes(doc, 1)[1]
        // Stamp lines come from page index 0 only. Any failure other than cancellation, or a
        // missing entry, gives an empty list, so building the facts does not fail on stamps.
        val stampLines = try {
            MarginStampCleanup.stampsByPage(doc, setOf(0))[0]
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        } ?: emptyList()
        return ProfileFacts(
            LayoutFingerprint.product(producer),
            LayoutFingerprint.product(creator),
            pageBox?.width?.toFloat() ?: 0f,
            pageBox?.height?.toFloat() ?: 0f,
            stampLines,
        )
    }

    /**
     * Resolves each mention to the bounding quad of its selection rects; a
     * mention without rects or with an empty bounding box is left out.
     */
    private suspend fun mentionQuads(
        doc: OpenPdfDocument,
        mentions: List<DocumentStructureEstimator.Mention>,
    ): JSONArray {
        val out = JSONArray()
        for (mention in mentions) {
            // The selection rects of the range [start, start + length) are merged into one
            // bounding box: min left, max right, max top and min bottom, since top lies above
            // bottom in these coordinates.
            val rects = doc.selectionRects(mention.pageIndex, mention.start until mention.start + mention.length)
            if (rects.isEmpty()) continue
            val left = rects.minOf { it.left }
            val right = rects.maxOf { it.right }
            val top = rects.maxOf { it.top }
            val bottom = rects.minOf { it.bottom }
            // Degenerate boxes are skipped. For example, rects whose merged right equals left add
            // no mention.
            if (right <= left || top <= bottom) continue
            out.put(
                JSONObject()
                    .put(
                        "quad",
                        quadJson(DocumentStructureEstimator.Quad(mention.pageIndex + 1, left, top, right, bottom)),
                    )
                    .put("targetBlockId", mention.targetBlockId)
                    .put("label", mention.label)
                    .put("kind", mention.kind.wire),
            )
        }
        return out
    }

    /**
     * Serializes an already estimated result together with region blocks, applying the same
     * heading demotion as the main build.
     */
    internal fun astJson(
        fileId: String,
        result: DocumentStructureEstimator.Result,
        mentions: JSONArray,
        regionBlocks: List<DocumentStructureEstimator.Block>,
    ): ByteArray = astJson(fileId, result.outline, astBlocks(result, regionBlocks), mentions)

    /** Notes which pages carry a download record; gives up after the first failure. */
    internal class StampPageReader(private val doc: OpenPdfDocument) {
        // Accessed only under synchronized on itself, both in read and in pages.
        private val stamped = HashSet<Int>()

        // Volatile, so a failure recorded in read is seen by pages without taking the lock.
        @Volatile
        private var failed = false

        suspend fun read(page: Int) {
            if (failed) return
            // Only Exception is caught here. The first failure sets failed, after which read
            // returns at once and pages returns null, so a partial page set is never reported.
            val has = try {
                MarginStampCleanup.hasDownloadRecord(doc, page)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ReadingAst", "stamp pages not noted: ${e.javaClass.simpleName}")
                failed = true
                return
            }
            if (has) {
                synchronized(stamped) { stamped.add(page) }
            }
        }

        // Returns a copy of the stamped set together with the count of scanned pages, or null when
        // any read failed.
        fun pages(scanned: Int): ReadingAstCache.StampPages? {
            if (failed) return null
            val found = synchronized(stamped) { stamped.toSet() }
            return ReadingAstCache.StampPages(found, scanned)
        }
    }

    /**
     * Thrown when no page kept a line; its type tells it apart from the IllegalStateException
     * thrown when there is no structure.
     */
    class NoTextLayer : IllegalStateException("no text layer")

    /**
     * Per-file accumulator for everything the estimator reads: the scanned
     * lines, the page text vocabulary and the painted-rect geometry the figure
     * pass needs.
     */
    internal class Corpus(
        private val vocabulary: HyphenVocabulary.Builder = HyphenVocabulary.Builder(),
    ) {
        /**
         * One page as scanned, kept until settle turns it into estimator lines. Here page is
         * zero-based, while painted and pageBoxes use one-based keys.
         */
        private class Scanned(
            val page: Int,
            val height: Float,
            val lines: List<ReadingLine>,
            val characterGlyphs: IntArray? = null,
        )

        private val scanned = ArrayList<Scanned>()
        /**
         * made caches the estimator lines. Once it is set, pageCount and isEmpty read it instead
         * of scanned, which settle clears.
         */
        private var made: List<List<DocumentStructureEstimator.Line>>? = null
        val painted = HashMap<Int, PaintOps>()
        val pageBoxes = HashMap<Int, Box>()
        private var settled: CoreLines? = null
        var embedded: CoreEmbeddedStructure? = null

        /**
         * Before settle, the first read builds lines without units and caches them in made; after
         * settle, the settled lines are returned. A snapshot's preview relies on this lazy path.
         */
        val pages: List<List<DocumentStructureEstimator.Line>>
            get() = made ?: scanned.map { page -> page.lines.map { make(it, page, null) } }
                .also { made = it }

        val pageCount: Int get() = made?.size ?: scanned.size

        /**
         * Counts kept lines, not raw text, so a page whose lines were all off-page or rotated
         * counts as empty.
         */
        fun isEmpty(): Boolean = made?.all { it.isEmpty() } ?: scanned.all { it.lines.isEmpty() }

        /** Adds one scanned page, keeping only its unrotated lines on the page. */
        fun add(page: Int, pageHeight: Float, scan: PageScan, charBoxes: FloatArray? = null) {
            // pageBoxes and painted are keyed by the one-based page + 1, matching the quad pages
            // used in detectFigureBlocks.
            val box = scan.pageBox?.let { Box.of(it) }
            box?.let { pageBoxes[page + 1] = it }
            scanned.add(
                Scanned(
                    page, pageHeight,
                    scan.lines.filter {
                        // Lines outside the page box, or rotated, are dropped here and never reach
                        // the estimator or the line table.
                        FigureRegionDetector.isOnPage(Box.of(it.rect), box) &&
                            !it.isRotated(pageHeight, charBoxes)
                    },
                    scan.characterGlyphs,
                ),
            )
            scan.paintedRects?.let { painted[page + 1] = it }
            // The vocabulary takes the page's raw text, which still includes lines filtered out
            // above.
            vocabulary.addPageText(scan.rawText)
        }

        private fun make(line: ReadingLine, page: Scanned, units: LineUnits?): DocumentStructureEstimator.Line =
            DocumentStructureEstimator.trimStrayCaptionPrefix(
                DocumentStructureEstimator.Line.fromScan(line, page.page, page.height, units),
            )

        /**
         * Turns the scanned pages into estimator lines, with units from the
         * core line table when it opens and matches the rows. Returns the
         * table, which the caller closes.
         */
        fun settle(core: CorePdfDocument?): CoreLines? {
            // Rows are built from all scanned pages in page order and then line order; the unit
            // lookup below depends on that same order.
            val rows = ArrayList<ReadingLineTable.Row>()
            for (page in scanned) {
                rows.addAll(ReadingLineTable.pageRows(page.page, page.height, page.lines, page.characterGlyphs))
            }
            // The table is requested only when a core document exists and at least one row has
            // glyphs; otherwise lines are made without units.
            val handle = if (core != null && rows.any { it.line.glyphs != null }) {
                try {
                    core.lines(ReadingLineTable.encode(rows))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("ReadingAst", "line table not opened: ${e.javaClass.simpleName}")
                    null
                }
            } else {
                null
            }
            // A count mismatch would misalign units with lines, so the table is closed and every
            // line is made without units.
            if (handle != null && handle.count != rows.size) {
                Log.w("ReadingAst", "line table: ${handle.count} lines for ${rows.size} rows")
                handle.close()
                made = scanned.map { page -> page.lines.map { make(it, page, null) } }
                return null
            }
            // row counts every line, including lines without glyphs, so it stays aligned with rows
            // even when a line gets no units. For example, the document's third line reads its
            // units at index 2.
            var row = 0
            try {
                // If mapping throws, the handle is closed before rethrowing, because the caller
                // never receives it to close.
                val unitsOfRows = handle?.allUnits()
                made = scanned.map { page ->
                    page.lines.map { line ->
                        val units = if (handle != null && line.glyphs != null) unitsOfRows?.getOrNull(row) else null
                        val estimatorLine = make(line, page, units)
                        if (handle != null) estimatorLine.tableRow = row
                        row++
                        estimatorLine
                    }
                }
            } catch (e: Throwable) {
                handle?.close()
                throw e
            }
            // After settle, made and settled carry everything the estimate needs, so the scanned
            // pages are released.
            scanned.clear()
            settled = handle
            return handle
        }

        /**
         * Copies the vocabulary, scanned pages, painted ops, page boxes and embedded structure,
         * but not made or settled, so the copy builds its lines lazily and without units.
         */
        fun snapshot(): Corpus = Corpus(vocabulary.copy()).also { copy ->
            copy.scanned.addAll(scanned)
            copy.painted.putAll(painted)
            copy.pageBoxes.putAll(pageBoxes)
            copy.embedded = embedded
        }

        /** A block is a listing when more than half of its lines start in a typewriter face. */
        fun listings(): (DocumentStructureEstimator.Block) -> Boolean {
            // The keys are the start characters of lines set in a typewriter face, gathered from
            // all pages on each call.
            val typewriter = HashSet<Long>()
            for (line in pages.flatten()) {
                if (FaceClass.isTypewriterFace(line.fontName)) {
                    DocumentStructureEstimator.charKey(line.pageIndex, line.startCharIndex)
                        ?.let { typewriter.add(it) }
                }
            }
            // With no typewriter lines, the returned predicate is constantly false.
            if (typewriter.isEmpty()) return { false }
            // Line starts decide the match. For example, 3 of 5 lines keyed typewriter gives 3 * 2
            // = 6 > 5, so the block is a listing; 2 of 4 gives 4, which is not greater than 4, so
            // it is not.
            return { block ->
                block.lineMap.isNotEmpty() &&
                    block.lineMap.count {
                        typewriter.contains(DocumentStructureEstimator.charKey(it.pageIndex, it.pdfStartIndex))
                    } * 2 > block.lineMap.size
            }
        }

        /**
         * Each call builds a fresh estimator over the built vocabulary and passes it the embedded
         * structure and the settled line table; a snapshot never has the line table.
         */
        fun estimate(
            debugLog: ((String) -> Unit)? = null,
            facts: ProfileFacts = ProfileFacts(),
        ): DocumentStructureEstimator.Result? =
            DocumentStructureEstimator(LineJoiner(vocabulary.build()), debugLog)
                .estimate(pages, facts, embedded, settled)
    }

    /**
     * The estimated blocks with headings that lie wholly inside a figure
     * region demoted to unknown, followed by the region blocks.
     */
    private fun astBlocks(
        result: DocumentStructureEstimator.Result,
        regionBlocks: List<DocumentStructureEstimator.Block>,
    ): List<DocumentStructureEstimator.Block> {
        // Each region is represented by the page and box of its first quad; regions without quads
        // are ignored.
        val regions = regionBlocks.mapNotNull { r -> r.quads.firstOrNull()?.let { it.page to Box.of(it) } }
        return result.blocks.map { block ->
            if (block.kind == DocumentStructureEstimator.BlockKind.HEADING && block.quads.isNotEmpty()) {
                // A heading is demoted only when all its quads are on one region's page and
                // contained in that region's box after inset(-4f, -4f).
                val inside = regions.any { (page, box) ->
                    block.quads.all { it.page == page && box.inset(-4f, -4f).contains(Box.of(it)) }
                }
                if (!inside) {
                    block
                } else {
                    // Only the fields passed to this constructor are carried from the heading into
                    // the unknown block.
                    DocumentStructureEstimator.Block(
                        block.id, DocumentStructureEstimator.BlockKind.UNKNOWN, block.text, block.quads,
                        block.sectionId, block.readingOrder, block.lineMap, block.captionBlockId,
                    )
                }
            } else {
                block
            }
        } + regionBlocks
    }

    /**
     * This one serializer builds the full, preview and endnote-probe ASTs. builtAt is stamped on
     * each call, so two builds of the same file differ in that field.
     */
    private fun astJson(
        fileId: String,
        outline: List<DocumentStructureEstimator.OutlineNode>,
        blocks: List<DocumentStructureEstimator.Block>,
        mentions: JSONArray,
    ): ByteArray {
        val ast = JSONObject()
            .put("fileId", fileId)
            .put("schemaVersion", AST_SCHEMA_VERSION)
            .put("source", "heuristic")
            .put("outline", JSONArray().apply { outline.forEach { put(outlineJson(it)) } })
            .put("blocks", JSONArray().apply { blocks.forEach { put(blockJson(it)) } })
            .put("citationMentions", mentions)
            .put("builtAt", nowIso())
        return ast.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Figure and table blocks from the painted geometry of the caption pages
     * and the first 200 pages; painted ops missing from [painted] are read from
     * the document when [fetchMissing] is set.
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
        // The pages examined are the one-based pages of caption blocks' first quads, plus pages 1
        // to 200. For example, a 350-page file with a caption on page 260 examines pages 1 to 200
        // and page 260.
        val pages = blocks.mapNotNull { block ->
            block.quads.firstOrNull()?.page?.takeIf { block.kind == DocumentStructureEstimator.BlockKind.CAPTION }
        }.toMutableSet()
        for (page in 1..minOf(pageCount, 200)) pages.add(page)
        val graphics = HashMap<Int, FigureRegionDetector.PageGraphics>()
        val opsByPage = LinkedHashMap<Int, PaintOps>()
        for (page in pages.sorted()) {
            // Painted ops recorded during the scan are reused. A missing page is fetched with its
            // zero-based index only when fetchMissing is set; otherwise it is skipped.
            val ops = painted[page] ?: if (fetchMissing) doc.paintedRects(page - 1) else null
            if (ops != null) opsByPage[page] = ops
        }
        val rectsByPage = opsByPage.mapValues { (_, ops) -> ops.rects.map { Box.of(it) } }
        val boxesByPage = opsByPage.keys.associateWith { page ->
            pageBoxes[page] ?: doc.pageSizePoints(page - 1).let {
                Box(0f, 0f, it.width.toFloat(), it.height.toFloat())
            }
        }
        // Running rules are removed across all pages together; a page missing from the result
        // keeps all of its rects.
        val keptByPage = FigureRegionDetector.withoutRunningRules(rectsByPage, boxesByPage)
        for ((page, ops) in opsByPage) {
            val size = doc.pageSizePoints(page - 1)
            val rects = rectsByPage.getValue(page)
            val kept = keptByPage[page] ?: rects.indices.toList()
            // Detection receives the kept rects, the page area in square points, the recorded page
            // box (possibly null) and each kept rect's hidden flag, looked up by its original
            // index.
            val detected = FigureRegionDetector.detect(
                kept.map { rects[it] },
                size.width.toFloat() * size.height,
                pageBoxes[page],
                BooleanArray(kept.size) { ops.hidden.getOrNull(kept[it]) == true },
            )
            if (!detected.isEmpty) graphics[page] = detected
        }
        // When no page produced graphics, there are no figure or table blocks at all.
        if (graphics.isEmpty()) return emptyList()
        val captions = DocumentFigureRegions.captionGeometry(blocks, graphics)
        val association = FigureRegionDetector.associateRegions(graphics, captions)
        val regions = DocumentFigureRegions.fencedFromProse(
            DocumentFigureRegions.regionsIncludingFigureText(association.regions, blocks, captions),
            blocks, captions,
        )
        val standalone = DocumentFigureRegions.standaloneBlocks(blocks, association.leftovers)
        val frames = DocumentFigureRegions.unclaimedRuleFrames(graphics, captions, regions, standalone)
        val tables = DocumentFigureRegions.uncaptionedTableBlocks(blocks, frames, isListing)
            .mapNotNull { withRows(doc, it) }
        // bound starts as a copy of regions. The caption loop below treats captions found in bound
        // but not in regions separately.
        val bound = HashMap(regions)
        val unbound = DocumentFigureRegions.keepingIdentities(
            standalone,
            DocumentFigureRegions.bindingFramesToCaptionsAbove(tables, captions, bound, blocks),
        )
        // tableFrames collects, per page, the frames of unbound tables and the bound boxes of
        // captions absent from regions; standalone pieces are then dropped against these frames.
        val tableFrames = HashMap<Int, MutableList<Box>>()
        for (table in unbound) {
            table.quads.firstOrNull()?.let { tableFrames.getOrPut(it.page) { ArrayList() }.add(Box.of(it)) }
        }
        for (caption in captions) {
            if (regions[caption.id] == null) {
                bound[caption.id]?.let { tableFrames.getOrPut(caption.page) { ArrayList() }.add(it) }
            }
        }
        // Figure blocks bound to captions come first, then the remaining standalone blocks, then
        // the unbound tables.
        return DocumentFigureRegions.figureBlocks(blocks, bound) +
            DocumentFigureRegions.droppingTablePieces(standalone, tableFrames) +
            unbound
    }

    /** [table] with its text rebuilt from a grid of its characters and rules, or null when it does not read as a table. */
    private suspend fun withRows(
        doc: OpenPdfDocument,
        table: DocumentStructureEstimator.Block,
    ): DocumentStructureEstimator.Block? {
        // A table without quads, or whose first quad holds no characters, is dropped.
        val quad = table.quads.firstOrNull() ?: return null
        val rect = RectF().apply {
            left = quad.left
            top = quad.top
            right = quad.right
            bottom = quad.bottom
        }
        val chars = doc.regionChars(quad.page - 1, rect)
        if (chars.isEmpty()) return null
        val grid = TableGridBuilder.build(chars, doc.regionRules(quad.page - 1, rect), rect)
        // The text is replaced only for grids with rows that pass readsAsTable; all other tables
        // are dropped by returning null.
        if (grid.rows.isNotEmpty() && DocumentFigureRegions.readsAsTable(grid)) {
            return table.copying(text = DocumentFigureRegions.tableText(grid))
        }
        return null
    }

    /**
     * A quad is written as top-left and bottom-right points in page coordinates, with a one-based
     * page.
     */
    private fun quadJson(quad: DocumentStructureEstimator.Quad): JSONObject = JSONObject()
        .put("top_left", JSONObject().put("x", quad.left.toDouble()).put("y", quad.top.toDouble()))
        .put("bottom_right", JSONObject().put("x", quad.right.toDouble()).put("y", quad.bottom.toDouble()))
        .put("page", quad.page)

    /**
     * Optional fields are written only when set, so readers must treat a missing key as absent;
     * sectionPath is always an empty array.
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
                                    // fontSize and the other optional line records are omitted
                                    // when null, rather than written as JSON null.
                                    line.fontSize?.let { put("fontSize", it.toDouble()) }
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
     * Children are serialized recursively, so the outline keeps its nesting.
     */
    private fun outlineJson(node: DocumentStructureEstimator.OutlineNode): JSONObject = JSONObject()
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
}
