/*
 * Paints translated paragraphs over PDF pages while either translation surface is shown and the
 * reader is in PDF mode. A gate coroutine starts run when that condition turns true and cancels it
 * when it turns false. run waits for the document and a Ready reading status, then parses the
 * overlay AST and lays out the pages. It binds the session to the file's content hash and then
 * rebuilds the overlay from debounced translation snapshots. Its finally block tears all of this
 * down, and rebuild publishes a new overlay only when the plan differs from the one shown.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.ai.OwnKeyHold
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTranslationShare
import com.bradania.desktop.reading.ReadingTranslationWiring
import com.bradania.desktop.translation.OverlayTextMeasureDesktop
import com.bradania.desktop.translation.translationAILabel
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.translation.KeptOriginalNotice
import com.bradania.zotero.translation.OverlayAst
import com.bradania.zotero.translation.ReadingTranslationSession
import com.bradania.zotero.translation.ReadingTranslationState
import com.bradania.zotero.translation.TranslationOverlay
import com.bradania.zotero.translation.TranslationPageOverlayLayout
import com.bradania.zotero.translation.TranslationPaintRunLog
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTextFitting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Paints paragraph translations over the PDF pages of the reader, driven by
 * the shared reading translation session. The work runs while the in-place
 * overlay or the twin pane is shown and the reader is in PDF mode.
 */
class ReaderTranslationPaint(
    internal val state: ReaderState,
    private val scope: CoroutineScope,
) {
    /**
     * Both flags are Compose state read by the gate, so turning either one on while in PDF mode
     * starts a run, and turning both off cancels it.
     */
    var showsInPlace by mutableStateOf(false)
    var twinShown by mutableStateOf(false)
    /**
     * Only rebuild replaces this, and run's finally clears it back to null.
     */
    var overlay: TranslationOverlay? by mutableStateOf(null)
        private set
    /** The short-lived "N blocks kept their original on this page" note. */
    var notice: String? by mutableStateOf(null)
        private set

    /**
     * Holds the blocks, units and translations; run sets enabled to true and its finally sets it
     * back to false.
     */
    val translation = ReadingTranslationState()

    private val wiring = ReadingTranslationWiring.app

    /**
     * The last argument routes each painted paragraph's engine to paragraphLanded for analytics.
     */
    internal val session = ReadingTranslationSession(
        translation,
        scope,
        wiring.modelFile,
        TranslationTarget.current,
        wiring.openEngine,
        wiring.store,
        { paragraphLanded(it) },
    )
    internal val fitting = TranslationTextFitting(OverlayTextMeasureDesktop)
    /**
     * Maps reading item id to source block id; filled in run before layout and passed to the plan
     * in rebuild.
     */
    internal var sourceByReadingId: Map<String, String> = emptyMap()
    private var ground: TranslationPageOverlayLayout.Ground? = null
    /** Body text size from the last page layout; null before one. */
    private var bodySize: Float? = null
    /** Page index -> ids of the units on that page, from the last layout. */
    internal var unitsByPage: Map<Int, List<String>> = emptyMap()
    /** Regions of the translation units on each page, from the last layout. */
    var unitRegionsByPage = emptyMap<Int, List<TranslationPageOverlayLayout.UnitRegion>>()
        private set
    /**
     * Incremented for every new overlay, so the first overlay carries 1, the next 2, and so on.
     */
    private var generation = 0
    private val keptNotice = KeptOriginalNotice()
    private val runLog = TranslationPaintRunLog()
    private var noticeJob: Job? = null
    /**
     * Stays empty until a run reaches Ready; redo passes it to the session.
     */
    internal var lastOverview = ""

    /**
     * distinctUntilChanged emits only real changes, and collectLatest cancels the active run on
     * each change, so leaving PDF mode cancels run and triggers its finally cleanup.
     */
    private val gate: Job = scope.launch {
        snapshotFlow { (showsInPlace || twinShown) && state.mode == ReaderState.Mode.PDF }
            .distinctUntilChanged()
            .collectLatest { wanted ->
                if (!wanted) return@collectLatest
                // coroutineScope keeps the collector suspended until run and all its launched
                // children finish.
                coroutineScope { run() }
            }
    }

    /** True while some surface wants paragraphs. */
    val wanted: Boolean get() = showsInPlace || twinShown

    /** Reports a painted paragraph to the translation analytics. */
    internal fun paragraphLanded(engine: Analytics.TranslationEngine) {
        // Passes the current surface flags so analytics records which surfaces were shown when the
        // paragraph landed.
        state.translationRan.paintLanded(
            state.paper.documentId,
            showsInPlace,
            twinShown,
            engine,
        )
    }

    internal val overview: String get() = lastOverview

    /**
     * Cancelling the gate also cancels any active run, which runs its finally teardown.
     */
    fun close() {
        noticeJob?.cancel()
        gate.cancel()
    }

    private suspend fun run() {
        coroutineScope {
            try {
                // Suspends until a document exists, because ensureStructure needs it.
                snapshotFlow { state.document }.filterNotNull().first()
                state.ensureStructure()
                // Suspends until loading ends; any outcome other than Ready ends the run without
                // painting, and the finally block still runs.
                val status = snapshotFlow { state.readingStatus }
                    .first { it != ReaderState.ReadingStatus.Loading && it != ReaderState.ReadingStatus.Idle }
                if (status != ReaderState.ReadingStatus.Ready) return@coroutineScope
                val items = state.readingItems
                val envelope = state.readingEnvelope ?: return@coroutineScope
                val overview = ReadingTranslationSession.overview(state.readingItems)
                lastOverview = overview

                // The envelope is JSON, and its "ast" string field holds the overlay AST; parsing
                // happens on the Default dispatcher.
                val parsed = withContext(Dispatchers.Default) { OverlayAst.parse(JSONObject(envelope).getString("ast")) }
                // If two items share an id, the later item's source block wins.
                sourceByReadingId = items.associate { it.id to it.sourceBlockId }
                translation.setBlocks(items)
                translation.enabled = true
                val units = translation.units
                // Page layout runs off the caller's thread.
                val laidOut = withContext(Dispatchers.Default) {
                    ReaderTranslationPaintLaidOut(parsed, this@ReaderTranslationPaint, units).run()
                }
                // Stored on the instance because rebuild reads them for every plan.
                bodySize = laidOut.bodySize
                ground = laidOut.ground
                unitRegionsByPage = laidOut.unitRegionsByPage
                unitsByPage = laidOut.unitsByPage

                // Points the session at the current target language, if one is set.
                TranslationTarget.translating?.let { session.retarget(it) }
                // Bind the session to this file's content hash.
                val sha1 = PdfContentHash.sha1(state.paper.file)
                session.bind(sha1, wiring.modelId(), state.paper.documentId)
                // No share identity means this paper takes no part in the share exchange.
                ReadingTranslationShare.identity(state.paper, sha1)
                    ?.let { ReadingTranslationShare.exchange.opened(it, translation, session, state.paper.documentId) }
                // Both helpers are children of run's scope, so they are cancelled along with it.
                launch { ReaderTranslationPaintOwnKeyFollower(this@ReaderTranslationPaint).run() }
                launch { ReaderTranslationPaintLayoutWatcher(this@ReaderTranslationPaint, units, overview).run() }
                // The 400 ms debounce folds a burst of translation changes into one rebuild;
                // snapshotFlow never completes, so run lasts until it is cancelled.
                snapshotFlow { translation.snapshotForShare() to translation.cutForShare() }
                    .debounce(400)
                    .collect { rebuild(parsed, it.first, it.second) }
            } finally {
                // This teardown runs on cancellation and on every early return. closeShare runs
                // before session.close because it reads the session's binding.
                runLog.flush(state.paper.fileId)
                translation.enabled = false
                closeShare()
                session.close()
                OwnKeyHold.release(session)
                overlay = null
                keptNotice.reset()
                notice = null
            }
        }
    }

    /** Tells the share exchange that reading this paper ended. */
    private fun closeShare() {
        // Ends quietly if the session is unbound, the paper has no share identity, or no target
        // language is set.
        val binding = session.binding ?: return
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

    internal suspend fun rebuild(
        ast: OverlayAst,
        texts: Map<String, String>,
        cut: Set<String>,
    ) {
        val translatedLabel = translationAILabel()
        val plan = withContext(Dispatchers.Default) {
            TranslationPageOverlayLayout.plan(
                ast = ast,
                sourceByReadingId = sourceByReadingId,
                units = translation.units,
                translations = texts,
                cutUnits = cut,
                fitting = fitting,
                ground = ground,
                bodySize = bodySize,
                label = translatedLabel,
            )
        }
        // Records every plan, including plans that change nothing; run's finally flushes the log.
        runLog.note(plan, translation.units.size, texts)
        val current = overlay
        // If the overlay already shows this plan, the generation stays the same and the note does
        // not flash again.
        if (current != null && current.shows(plan)) return
        generation++
        overlay = TranslationOverlay(plan.items, generation, plan.keptForPlace)
        flashKeptOriginal()
    }

    /** Shows a short note when pages on screen carry units that kept their
     *  original text, and clears it after [NOTICE_MILLIS]. */
    internal fun flashKeptOriginal() {
        // With no overlay painted there is nothing to report.
        val painted = overlay ?: return
        // Indices of the pages currently in the viewport.
        val visiblePages = state.listState.layoutInfo.visibleItemsInfo.map { it.index }
        // next returns null when there is nothing to announce; otherwise the count fills in the
        // localized string.
        val count = keptNotice.next(
            painted,
            TranslationPageOverlayLayout.unitsInFront(visiblePages, unitsByPage),
        ) ?: return
        notice = Strings.get("reading.translation.place_kept", count)
        // Cancelling the earlier timer gives each new note the full NOTICE_MILLIS.
        noticeJob?.cancel()
        // The timer runs in the class scope rather than run's scope; run's finally clears notice
        // anyway.
        noticeJob = scope.launch {
            delay(NOTICE_MILLIS)
            notice = null
        }
    }

    fun dismissNotice() {
        noticeJob?.cancel()
        notice = null
    }

    /** Translates the document again through the session. */
    fun redo() {
        // Resets the kept-original tracker before asking the session to translate again with the
        // overview from the last run.
        keptNotice.reset()
        session.redo(state.paper.documentId, lastOverview)
    }

    private companion object {
        /** How long the kept-original note stays up. */
        const val NOTICE_MILLIS = 5_000L
    }
}
