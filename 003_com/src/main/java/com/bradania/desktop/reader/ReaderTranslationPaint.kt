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
import com.bradania.mendeley.pdf.PdfContentHash
import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.ReadingTranslationSession
import com.bradania.mendeley.translation.ReadingTranslationState
import com.bradania.mendeley.translation.TranslationOverlay
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.translation.TranslationTextFitting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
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

/**
 * The in place translation painted over the open PDF.
 *
 * The session runs while either the in place view or the twin shows and the reader is in PDF mode.
 */
@OptIn(FlowPreview::class)
class ReaderTranslationPaint(
    private val state: ReaderState,
    private val scope: CoroutineScope,
) {
    /** The two visible switches flip from outside; the session runs while EITHER shows. */
    var showsInPlace by mutableStateOf(false)
    var twinShown by mutableStateOf(false)

    /** The painted overlay; null until a plan lands. */
    var overlay by mutableStateOf<TranslationOverlay?>(null)
        private set

    /** A short lived notice, cleared after a while or when dismissed. */
    var notice by mutableStateOf<String?>(null)
        private set

    val translation = ReadingTranslationState()

    private val wiring = ReadingTranslationWiring.app

    /** The per document session. */
    internal val session = ReadingTranslationSession(
        translation,
        scope,
        wiring.modelFile,
        TranslationTarget.current,
        wiring.openEngine,
        wiring.store,
    )

    /** The shared shaping pass for every paragraph rect this document paints. */
    private val fitting = TranslationTextFitting(OverlayTextMeasureDesktop)

    private var sourceByReadingId: Map<String, String> = emptyMap()
    private var ground: TranslationPageOverlayLayout.Ground? = null
    private var bodySize: Float? = null
    private var unitsByPage: Map<Int, List<String>> = emptyMap()

    var unitRegionsByPage: Map<Int, List<TranslationPageOverlayLayout.UnitRegion>> = emptyMap()
        private set

    private var generation = 0
    private var mathNoticeSaid = false
    private var noticeJob: Job? = null
    private var lastOverview = ""

    // Runs the session only while a translated view shows over the PDF; turning it off cancels the run.
    private val gate: Job = scope.launch {
        // The key is deduplicated so a flip between the two views, or a recomposition that leaves
        // the condition true, does not restart the run; collectLatest cancels a running run() when
        // it turns false, which drives its finally block.
        snapshotFlow { (showsInPlace || twinShown) && state.mode == ReaderState.Mode.PDF }
            .distinctUntilChanged()
            .collectLatest { on -> if (on) run() }
    }

    val ownerPage: Int get() = state.currentPage

    val wanted: Boolean get() = showsInPlace || twinShown

    internal val overview: String get() = lastOverview

    fun close() {
        noticeJob?.cancel()
        gate.cancel()
    }

    private suspend fun run() {
        coroutineScope {
            try {
                // Waits for a document before asking for structure; the run suspends here rather
                // than failing when nothing is open yet.
                snapshotFlow { state.document }.filterNotNull().first()
                state.ensureStructure()
                // Failed ends the run quietly with no overlay; only Ready continues to layout and
                // translation.
                if (snapshotFlow { state.readingStatus }.first { status ->
                        status == ReaderState.ReadingStatus.Ready || status == ReaderState.ReadingStatus.Failed
                    } != ReaderState.ReadingStatus.Ready) return@coroutineScope
                val items = state.readingItems
                val astJson = state.readingAstJson ?: return@coroutineScope
                val overview = ReadingTranslationSession.overview(state.readingItems)
                lastOverview = overview
                val parsedAst = withContext(Dispatchers.Default) { parseAst(astJson) }
                sourceByReadingId = items.associate { it.id to it.sourceBlockId }
                translation.blocks = items
                translation.enabled = true
                val units = translation.units
                // Layout fields are written from the Default dispatcher here and read later by
                // rebuild, which only starts after this block returns.
                withContext(Dispatchers.Default) {
                    val layout = TranslationPageOverlayLayout.prepare(parsedAst, units, fitting)
                    ground = layout.ground
                    bodySize = layout.bodySize
                    unitsByPage = layout.unitsByPage
                    unitRegionsByPage = layout.unitRegionsByPage
                }
                // Retarget must precede bind so the session is bound under the language currently
                // being translated to.
                TranslationTarget.translating?.let { session.retarget(it) }
                val sha1 = PdfContentHash.sha1(state.paper.file)
                session.bind(sha1, wiring.modelId(), state.paper.documentId)
                ReadingTranslationShare.identity(state.paper, sha1)?.let { identity ->
                    ReadingTranslationShare.exchange.opened(identity, translation, session, state.paper.documentId)
                }
                // Both children live in this coroutineScope, so cancelling the run cancels the
                // watcher and the translation together before the finally block runs.
                launch { session.watchTranslation { showsInPlace || twinShown } }
                launch { session.translate(units, overview) }
                // Repaint once the shared texts and cuts settle.
                snapshotFlow { translation.snapshotForShare() to translation.cutForShare() }
                    .debounce(REBUILD_DEBOUNCE_MS)
                    .collect { (texts, cut) -> rebuild(parsedAst, texts, cut) }
            } finally {
                // Teardown order matters: the share is detached while the session still has its
                // binding, and the session is closed before its key hold is released.
                translation.enabled = false
                closeShare()
                session.close()
                OwnKeyHold.release(session)
                overlay = null
                // Cleared so the next run may show the math notice again.
                mathNoticeSaid = false
                notice = null
            }
        }
    }

    /** Detach this presentation's share for the bound paper and the current target language. */
    private fun closeShare() {
        val binding = session.binding ?: return
        val identity = ReadingTranslationShare.identity(state.paper, binding.contentSha1) ?: return
        // With no current target language the share is not detached, as closed needs the language
        // to name it.
        val language = TranslationTarget.translating?.code ?: return
        ReadingTranslationShare.exchange.closed(identity, translation, session, binding.modelId, language)
    }

    // An unchanged plan (same items per page, same math withheld) keeps the current overlay.
    private suspend fun rebuild(ast: OverlayAst, texts: Map<String, String>, cut: Set<String>) {
        val label = translationAILabel()
        val plan = withContext(Dispatchers.Default) {
            TranslationPageOverlayLayout.plan(ast, texts, cut, sourceByReadingId, ground, bodySize, fitting, label)
        }
        val previous = overlay
        val itemsByPage = plan.items.groupBy { it.pageIndex }
        // Comparing grouped items and withheld math skips a new overlay and a generation bump, so
        // painters keyed on generation only redraw on real change.
        if (previous != null &&
            previous.itemsByPage == itemsByPage &&
            previous.mathWithheld == plan.keptForMath
        ) return
        // Bumped on every new overlay so equal-looking overlays from different plans stay
        // distinguishable.
        generation++
        overlay = TranslationOverlay(plan.items, plan.keptForMath, generation)
        flashMathKeptOriginal(plan.keptForMath)
    }

    /** Says once per session that math was kept in the original, when such a unit is on screen. */
    private fun flashMathKeptOriginal(keptForMath: Set<String>) {
        if (!mathNoticeSaid && keptForMath.isNotEmpty()) {
            val pages = state.listState.layoutInfo.visibleItemsInfo.map { it.index }
            // The visible pages plus the one right after them.
            val around = if (pages.isEmpty()) pages else pages + (pages.max() + 1)
            val onScreen = around.flatMap { unitsByPage[it].orEmpty() }
            // Returning here leaves mathNoticeSaid false, so the notice can still fire once a math
            // unit scrolls into view.
            if (onScreen.none { it in keptForMath }) return
            mathNoticeSaid = true
            notice = Strings.get("reading.translation.math_kept")
            // Cancelling the older timer keeps it from clearing this newer notice early.
            noticeJob?.cancel()
            noticeJob = scope.launch {
                delay(NOTICE_MILLIS)
                notice = null
            }
        }
    }

    fun dismissNotice() {
        noticeJob?.cancel()
        notice = null
    }

    /** Re-runs the session's translation for this document with the last overview. */
    fun redo() {
        // A redo may withhold math again, so the notice is allowed to show once more.
        mathNoticeSaid = false
        session.redo(state.paper.documentId, lastOverview)
    }

    private companion object {
        const val REBUILD_DEBOUNCE_MS = 400L
        const val NOTICE_MILLIS = 5_000L
    }
}
