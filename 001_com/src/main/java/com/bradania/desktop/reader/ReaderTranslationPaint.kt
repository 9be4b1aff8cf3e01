/*
 * Drives a translated overlay over a PDF reader. A gate coroutine starts a paint run whenever a
 * view wants translations and the reader is in PDF mode, and cancels the run otherwise. A run
 * waits for the document and its reading structure, then parses the overlay AST and source blocks
 * off the main thread. It lays out unit regions per page, binds the translation session to the
 * paper's content hash, and rebuilds the overlay each time the translation texts settle. Each
 * rebuild plans placement, grounds items on rasterized slide pages when the paper is a slide deck,
 * and publishes a new overlay; the run's finally block hands translations to the share exchange
 * and clears all painted state.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import com.bradania.desktop.ai.OwnKeyHold
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTranslationShare
import com.bradania.desktop.reading.ReadingTranslationWiring
import com.bradania.desktop.translation.OverlayTextMeasureDesktop
import com.bradania.desktop.translation.translationAILabel
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfContentHash
import com.bradania.mendeley.pdf.PdfViewport
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.reading.SourceBlock
import com.bradania.mendeley.translation.KeptOriginalNotice
import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.ReadingTranslationSession
import com.bradania.mendeley.translation.ReadingTranslationState
import com.bradania.mendeley.translation.SlideDeckLines
import com.bradania.mendeley.translation.SlidePaintGrounds
import com.bradania.mendeley.translation.SlideReach
import com.bradania.mendeley.translation.TranslationOverlay
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationPageTurns
import com.bradania.mendeley.translation.TranslationPaintRunLog
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.translation.TranslationTextFitting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one reader's translation paint state; the given scope hosts the gate, the run's child jobs
 * and the notice timer.
 */
class ReaderTranslationPaint(internal val state: ReaderState, private val scope: CoroutineScope) {
    /**
     * Both flags are Compose state, so the gate's snapshotFlow sees every change to them.
     */
    var showsInPlace by mutableStateOf(false)
    var twinShown by mutableStateOf(false)
    val wanted: Boolean get() = showsInPlace || twinShown

    /** The page the owning reader shows; a twin pane follows it. */
    val ownerPage: Int get() = state.currentPage

    /**
     * Shared with the session; a run sets enabled to true and its finally block sets it back to
     * false.
     */
    val translation = ReadingTranslationState()
    private val wiring = ReadingTranslationWiring.app
    /**
     * The session gets paragraphLanded as a callback, so each landed paragraph is reported with
     * the view flags current at that moment.
     */
    internal val session = ReadingTranslationSession(
        translation,
        scope,
        wiring.modelFile,
        TranslationTarget.current,
        wiring.openEngine,
        wiring.store,
        ::paragraphLanded,
    )
    internal val fitting = TranslationTextFitting(OverlayTextMeasureDesktop)

    /**
     * Maps a reading item id to its source block id; rebuilt from the rows on each run.
     */
    internal var sourceByReadingId = mapOf<String, String>()

    /**
     * These are set on each run from the prepared layout; turns stays NONE when the reading
     * envelope is null.
     */
    internal var ground: TranslationPageOverlayLayout.Ground? = null
    internal var bodySize: Float? = null
    internal var slides = false
    internal var turns = TranslationPageTurns.NONE
    internal var grounds: SlidePaintGrounds? = null

    internal val pageTurns: TranslationPageTurns get() = turns

    /**
     * Page index to the unit ids on that page; used to find which texts and units lie in front of
     * the visible list items.
     */
    internal var unitsByPage = mapOf<Int, List<String>>()

    private val runLog = TranslationPaintRunLog()

    var unitRegionsByPage: Map<Int, List<TranslationPageOverlayLayout.UnitRegion>> = emptyMap()
        internal set

    /**
     * Bumped on each paint, so each new overlay gets a larger generation number than the one
     * before it.
     */
    private var generation = 0

    /**
     * Null means nothing is painted yet; rebuild uses this to paint the visible front before the
     * whole plan.
     */
    var overlay by mutableStateOf<TranslationOverlay?>(null)
        private set

    var notice by mutableStateOf<String?>(null)
        private set
    private val keptNotice = KeptOriginalNotice()
    private var noticeJob: Job? = null

    var paperRows: List<ReadingItem> = emptyList()
        private set

    var paperBlocks: Map<String, SourceBlock> = emptyMap()
        private set

    var paintedTexts: Map<String, String> = emptyMap()
        private set

    internal val sentenceLink = DesktopSentenceLink(this, state, scope)

    /**
     * Kept after a run ends, so redo can still pass the last overview to the session.
     */
    internal var lastOverview = ""

    internal val overview: String get() = lastOverview

    // Keeps a paint session running only while a view wants translations and the reader shows the PDF.
    private val gate = scope.launch {
        // collectLatest cancels a running run when the condition turns false, which fires the
        // run's cleanup; distinctUntilChanged keeps a repeated true from restarting the run.
        snapshotFlow {
            (showsInPlace || twinShown) && state.mode == ReaderState.Mode.PDF
        }
            .distinctUntilChanged()
            .collectLatest { on -> if (on) run() }
    }

    internal fun paragraphLanded(engine: Analytics.TranslationEngine) {
        state.translationRan.paintLanded(
            state.paper.documentId,
            showsInPlace,
            twinShown,
            engine,
        )
    }

    /**
     * Suspends until cancelled: after setup, the debounced collect never completes, so cleanup
     * runs only on cancellation or failure. The document must be non-null before ensureStructure
     * is called.
     */
    internal suspend fun run() {
        coroutineScope {
            try {
                snapshotFlow { state.document }.filterNotNull().first()
                state.ensureStructure()
                val status = snapshotFlow { state.readingStatus }
                    .first { it is ReaderState.ReadingStatus.Ready || it is ReaderState.ReadingStatus.Failed }
                // Failed ends the run without painting; the finally block still clears state.
                if (status != ReaderState.ReadingStatus.Ready) return@coroutineScope

                val rows = state.readingItems
                // A null AST also ends the run without painting.
                val rawAst = state.readingAstJson ?: return@coroutineScope
                val overview =
                    ReadingTranslationSession.overview(
                        state.readingItems,
                    )
                lastOverview = overview
                val envelope = state.readingEnvelope

                // Parsing runs on Default; source blocks come from readingSources unless that list
                // is empty, in which case they are parsed from the raw AST.
                val (ast, blocks, turnedPages) = withContext(Dispatchers.Default) {
                    val ast = OverlayAst.parse(rawAst)
                    Triple(
                        ast,
                        state.readingSources.ifEmpty { SourceBlock.parseAll(rawAst) },
                        envelope?.let { TranslationPageTurns.ofEnvelopeHead(it) } ?: TranslationPageTurns.NONE,
                    )
                }
                paperRows = rows
                paperBlocks = blocks
                sourceByReadingId = rows.associate { it.id to it.sourceBlockId }

                // A non-null deck marks the paper as slides; the lambda supplies the source blocks
                // only if forFile asks for them.
                val deck = SlideDeckLines.forFile(
                    state.paper.file,
                    rows,
                ) {
                    state.readingSources.ifEmpty { SourceBlock.parseAll(rawAst) }
                }
                slides = deck != null
                translation.setBlocks(rows, deck)
                translation.enabled = true

                val units = translation.units
                val onSlides = slides
                val document = state.document
                turns = turnedPages

                // Grounds are built only for slides with an open document; otherwise they stay
                // null and plan skips grounding.
                grounds = document?.takeIf { onSlides }?.let { slidePaintGrounds(it) }

                // Slides widen each unit's reach over its page ground; other papers keep NONE.
                val reach = grounds?.reach(ast, turnedPages) ?: SlideReach.NONE
                // Per-page unit regions, the body size and the ground are computed once per run
                // and reused by every rebuild.
                val placed = withContext(Dispatchers.Default) {
                    TranslationPageOverlayLayout.Prepared.of(
                        ast,
                        sourceByReadingId,
                        units,
                        fitting,
                        onSlides,
                        turnedPages,
                        reach,
                    )
                }
                bodySize = placed.bodySize
                ground = placed.ground
                unitRegionsByPage = placed.unitRegionsByPage
                unitsByPage = placed.unitsByPage

                // With no translating target, the session keeps the target it was built with.
                val target = TranslationTarget.translating
                if (target != null) session.retarget(target)
                // The content hash both binds the session and identifies the paper for the share
                // exchange, so binding comes before opened.
                val hash = PdfContentHash.sha1(state.paper.file)
                session.bindPaper(hash, state.paper.documentId, wiring.modelId())
                ReadingTranslationShare.identity(state.paper, hash)
                    ?.let { identity ->
                        ReadingTranslationShare.exchange.opened(
                            identity,
                            translation,
                            session,
                            state.paper.documentId,
                        )
                    }

                // Both children live in this coroutineScope and are cancelled with the run.
                launch { followOwnKey() }
                launch { trackVisible(units, overview) }
                // Emits the texts and the cut set together; the debounce wait depends on whether
                // an overlay is already shown.
                snapshotFlow {
                    translation.snapshotForShare() to translation.cutForShare()
                }
                    .debounce { TranslationPageOverlayLayout.rebuildWait(overlay != null) }
                    .collect { (texts, cut) -> rebuild(ast, texts, cut) }
            } finally {
                // closeShare runs before session.close because it reads the session's binding.
                runLog.flush(state.paper.fileId)
                translation.enabled = false
                closeShare()
                session.close()
                OwnKeyHold.release(session)
                // Clearing the overlay makes the next run paint the visible front first again.
                overlay = null
                paintedTexts = emptyMap()
                sentenceLink.close()
                keptNotice.reset()
                notice = null
            }
        }
    }

    // Hands the paper's translations to the share exchange, unless the binding only lives in memory.
    private fun closeShare() {
        // Does nothing when there is no binding, when the binding is in memory only, or when the
        // paper identity or the translating language is missing.
        session.binding
            ?.takeIf { !it.inMemory }
            ?.let { binding ->
                val identity = ReadingTranslationShare.identity(state.paper, binding.contentSha1) ?: return
                val language = TranslationTarget.translating?.code ?: return
                ReadingTranslationShare.exchange.closed(
                    identity,
                    translation,
                    session,
                    binding.modelId,
                    language,
                )
            }
    }

    /**
     * On the first paint, only the texts for units in front of the visible items are planned and
     * painted, so the visible pages fill first; the full plan follows right after. If textsInFront
     * returns null, that early paint is skipped.
     */
    internal suspend fun rebuild(ast: OverlayAst, texts: Map<String, String>, cut: Set<String>) {
        if (overlay == null) {
            val visible =
                state.listState.layoutInfo.visibleItemsInfo.map(LazyListItemInfo::index)
            TranslationPageOverlayLayout.textsInFront(texts, visible, unitsByPage)
                ?.let { front ->
                    paint(plan(ast, front, cut), front)
                }
        }

        val plan = plan(ast, texts, cut)
        // Only the full plan is noted in the run log; the early front paint is not.
        runLog.note(plan, translation.units.size, texts)
        paint(plan, texts)
    }

    /**
     * The placeholder label is read on the caller's thread and passed into the layout that runs on
     * Default.
     */
    private suspend fun plan(
        ast: OverlayAst,
        texts: Map<String, String>,
        cut: Set<String>,
    ): TranslationPageOverlayLayout.Plan {
        val placeholder = translationAILabel()
        val flow = withContext(Dispatchers.Default) {
            planLayout(ast, texts, cut, placeholder)
        }
        // With grounds present, the flow items are replaced by grounded items, while placeWithheld
        // and cut carry over from the flow plan.
        val g = grounds ?: return flow
        val items = withContext(Dispatchers.Default) {
            g.grounded(flow.items)
        }
        return TranslationPageOverlayLayout.Plan(items, flow.placeWithheld, flow.cut)
    }

    private fun paint(plan: TranslationPageOverlayLayout.Plan, texts: Map<String, String>) {
        // If the current overlay already shows this plan, nothing changes: neither generation nor
        // paintedTexts is touched, and no notice flashes.
        if (overlay?.shows(plan) == true) return
        generation += 1
        paintedTexts = texts
        overlay = TranslationOverlay(plan.items, emptySet(), generation, plan.keptForPlace)
        flashKeptOriginal()
    }

    // Briefly tells how many visible units kept their original text in place.
    internal fun flashKeptOriginal() {
        // keptNotice.next returns null when there is nothing to report, and then no notice is
        // shown.
        val current = overlay ?: return
        val visible =
            state.listState.layoutInfo.visibleItemsInfo.map(LazyListItemInfo::index)
        val units = TranslationPageOverlayLayout.unitsInFront(visible, unitsByPage)
        val count = keptNotice.next(current, units) ?: return
        notice = Strings.get("reading.translation.place_kept", count)
        // Cancelling the earlier timer gives the newest notice its full NOTICE_MILLIS before it
        // clears.
        noticeJob?.cancel()
        noticeJob = scope.launch {
            delay(NOTICE_MILLIS)
            notice = null
        }
    }

    fun dismissNotice() {
        noticeJob?.cancel()
        notice = null
    }

    /**
     * Resetting keptNotice lets later paints report kept-original counts again.
     */
    fun redo() {
        keptNotice.reset()
        session.redo(
            state.paper.documentId,
            lastOverview,
        )
    }

    /**
     * Cancelling the gate also cancels a running run, which triggers that run's finally cleanup.
     */
    fun close() {
        noticeJob?.cancel()
        gate.cancel()
    }

    private companion object {
        /**
         * The notice clears after 5,000 ms, which is five seconds.
         */
        const val NOTICE_MILLIS = 5_000L
    }
}

/**
 * Builds paint grounds that rasterize a page of [document] at the requested
 * scale and map its media box corners into view pixels.
 */
fun slidePaintGrounds(document: OpenPdfDocument): SlidePaintGrounds =
    SlidePaintGrounds(
        render = { page, scale ->
            val size = document.pageSizePoints(page)
            val width = (size.width * scale)
                .toInt()
                .coerceAtLeast(1)
            val height = (size.height * scale)
                .toInt()
                .coerceAtLeast(1)
            val viewport = PdfViewport.fit(page, size, width, height)
            val box = document.mediaBox(page)
                ?: return@SlidePaintGrounds null
            val origin = document.pointToView(viewport, box.left, box.bottom)
                ?: return@SlidePaintGrounds null
            val xEnd = document.pointToView(viewport, box.right, box.bottom)
                ?: return@SlidePaintGrounds null
            val yEnd = document.pointToView(viewport, box.left, box.top)
                ?: return@SlidePaintGrounds null
            // A tile render paints the page over white, so the raster is opaque.
            val bitmap = document.renderTile(page, scale, 0, 0, width, height)
                ?: return@SlidePaintGrounds null
            val pixelMap = bitmap.toPixelMap()
            val argb = IntArray(bitmap.width * bitmap.height)
            for (i in argb.indices) {
                // Walks the raster row by row; with a width of 100, index 250 gives x = 50 and y =
                // 2.
                val x = i % bitmap.width
                val y = i / bitmap.width
                // Keep only the RGB channels; alpha is dropped.
                argb[i] = pixelMap[x, y].toArgb() and 0xFFFFFF
            }
            SlidePaintGrounds.Raster(
                argb,
                bitmap.width,
                bitmap.height,
                scale,
                SlidePaintGrounds.spanning(
                    box.left.toDouble(),
                    box.bottom.toDouble(),
                    box.right.toDouble(),
                    box.top.toDouble(),
                    origin,
                    xEnd,
                    yEnd,
                ),
            )
        },
        pageSize = { page ->
            val size = document.pageSizePoints(page)
            size.width.toFloat() to size.height.toFloat()
        },
    )

/** Maps a page-space point to the top-left corner of its view rect, or null if it can't be mapped. */
private suspend fun OpenPdfDocument.pointToView(
    viewport: PdfViewport,
    x: Float,
    y: Float,
): Pair<Double, Double>? =
    pageRectToView(viewport, RectF(x, y, x, y))
        ?.let { it.left.toDouble() to it.top.toDouble() }
