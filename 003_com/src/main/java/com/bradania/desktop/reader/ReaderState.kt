package com.bradania.desktop.reader

import android.content.Context
import android.graphics.RectF
import android.util.Log
import android.util.Size
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.cite.ReferenceListEntry
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.export.HandOffJobs
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.handwriting.HandwritingFindState
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reading.ReadingItem
import com.bradania.desktop.similar.SimilarPanel
import com.bradania.desktop.similar.SimilarQuery
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationFilter
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.HighlightFamily
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Analytics.Feature
import com.bradania.mendeley.observability.Analytics.Surface
import com.bradania.mendeley.observability.Milestones
import com.bradania.mendeley.onboarding.FirstStepsChecklist
import com.bradania.mendeley.onboarding.TrialTryCard
import com.bradania.mendeley.observability.ReadingTally
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PageRenderCache
import com.bradania.mendeley.pdf.PdfPasswordException
import com.bradania.mendeley.pdf.PdfViewport
import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.reader.HighlightPen
import com.bradania.mendeley.reader.MarkupNotes
import com.bradania.mendeley.reader.MarkupRepeat
import com.bradania.mendeley.reader.TextCaptureOutcome
import com.bradania.mendeley.reading.InlineMath
import com.bradania.mendeley.reading.SourceBlock
import com.bradania.mendeley.sync.SyncFailureKind
import com.bradania.mendeley.ui.AppPrefs
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ReaderState(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
) {
    /** Which mutually-exclusive surface the reader shows. */
    enum class Mode { PDF, READING }

    enum class SplitSide { READING, PDF }

    internal val context: Context = DesktopPlatform.context

    /**
     * One session is acquired per reader for this paper, and annotations are read through it, so
     * every view of the paper shares the same annotation model.
     */
    val session: PaperSession = PaperSessions.acquire(paper)

    /** When this reading session started, for the closing summary. */
    private val sessionStartedAt = System.currentTimeMillis()

    /**
     * Starts with "pdf" because every reader opens in Mode.PDF. Being a set, a mode is counted
     * once however often it is revisited.
     */
    private val sessionModes = mutableSetOf("pdf")

    private var sessionSearches = 0

    /**
     * Counts every successful pin in this reader's lifetime, including pins from adopted stashes;
     * it is never decremented.
     */
    private var sessionFigurePins = 0

    /**
     * This session's tally, installed on the session's annotations; it is
     * reported on close only if it is still the one installed there.
     */
    private val sessionTally =
        ReadingTally().also { session.annotations.tally = it }

    /**
     * Guards the open event so it is reported at most once per reader.
     */
    private var openReported = false

    internal val handOff = HandOffJobs(scope)

    /**
     * Stays null until the PDF opens. The open, password and unlock flags below record why it may
     * still be null.
     */
    var document: OpenPdfDocument? by mutableStateOf(null)
        private set

    var pageSizes: List<Size> by mutableStateOf(emptyList())
        private set

    var openFailed by mutableStateOf(false)
        private set

    var passwordRequired by mutableStateOf(false)
        private set

    var passwordWrong by mutableStateOf(false)
        private set

    var unlocking by mutableStateOf(false)
        private set

    var pageLabels by mutableStateOf(PageLabels.NONE)
        private set

    /**
     * Not Compose state, so assigning it does not by itself trigger recomposition.
     */
    var cache: PageRenderCache? = null
        private set

    /**
     * Null means no explicit zoom has been chosen yet.
     */
    var zoom by mutableStateOf<Float?>(null)

    /** The zoom that fits the pane, as the page list last laid it out; what a null [zoom] shows. */
    internal var fitZoom: Float? = null

    var mode by mutableStateOf(Mode.PDF)
        private set

    internal val listState = LazyListState()

    val crossState = ScrollState(0)

    // ── Selection and the selected annotation. ──────────────────────────
    var selection by mutableStateOf<Selection?>(null); private set

    var selectedAnnotationId by mutableStateOf<String?>(null); internal set

    internal var paletteIndex by mutableIntStateOf(0)

    // ── Reading mode ────────────────────────────────────────────────────
    var readingStatus by mutableStateOf<ReadingStatus>(ReadingStatus.Idle); internal set

    var readingItems by mutableStateOf<List<ReadingItem>>(emptyList()); private set

    var readingSources by mutableStateOf<Map<String, SourceBlock>>(emptyMap()); private set

    var readingAstJson by mutableStateOf<String?>(null); private set
    /** The structure pass's envelope (the AST with its line-join and page-turn records), once loaded. */
    var readingEnvelope: String? = null; internal set

    internal val readingListState = LazyListState()

    var mentions by mutableStateOf<Map<Int, List<FigureMention>>>(emptyMap()); private set

    // ── Citation and figure hover state. ────────────────────────────────
    internal val citations: PaperCitations = PaperCitations()

    val citationHover = CitationHoverState(scope)

    val figureSlot = FigureSlot()

    val figureHover = FigureHoverState(scope)

    private var structureJob: Job? = null

    // ── Body translation ────────────────────────────────────────────────
    // The paper's translation engine, created on first use.
    private var translationEngine by mutableStateOf<ReaderTranslationPaint?>(null); private set

    /** The engine currently painted in place, or null. */
    internal var translationPaintSource by mutableStateOf<ReaderTranslationPaint?>(null)

    /** Reports each translation surface of this paper once. */
    internal val translationRan = Analytics.TranslationRanOnce()

    /** The reading surface's live translation while that surface is shown, for the export. */
    internal var readingTranslationLive by mutableStateOf<ReaderTranslationExport.Live?>(null)

    private var selectionJob: Job? = null

    /** Set by [close]; afterwards page notes are ignored and close does nothing. */
    private var closed = false

    /**
     * This is a zero-based page index, so the first page is 0.
     */
    var currentPage by mutableIntStateOf(0)
        internal set

    internal var pageFlow: PageFlow? = null

    /** A one-shot jump-to-page request. */
    var scrollRequest: ScrollRequest? by mutableStateOf(null)
        private set

    // ---- page navigation ------------------------------------------------------------------

    /** Monotonic counter tagging each reading reveal so the pane re-fires even for a repeat. */
    private var scrollSerial: Long = 0

    // ── Sidebar (page thumbnails + outline). ───────────────────────────
    private var sidebarShown by mutableStateOf(false)

    private var sidebarTabShown by mutableStateOf(SidebarTab.ANNOTATIONS)

    /** The annotation-list filter. */
    var annotationFilter by mutableStateOf<AnnotationFilter>(AnnotationFilter())

    /**
     * A counter rather than a flag, so each bump is a new request even when nothing else changed.
     */
    var focusRequests by mutableLongStateOf(0L); private set

    /**
     * The finder reads document, page count and current page through lambdas, so each search sees
     * the values at call time rather than the ones present when this state was built.
     */
    internal val find = FindModel(
        scope = scope,
        document = { document },
        pageCount = { pageCount },
        currentPage = { currentPage },
        reveal = { hit: OpenPdfDocument.SearchHit -> findSearchHitResult(hit) },
        notes = { annotations.highlights },
        revealNote = { note: StoredHighlight -> findNoteResult(note) },
        stickyOnlyDefault = { AppPrefs.findStickyOnly },
        ink = { inkSearch() },
        revealInk = { hit: InkPageIndex.Hit -> findInkResult(hit) },
    )

    /** Shows a find hit: its page, scrolled to the hit's first line when still off screen. */
    private fun findSearchHitResult(hit: OpenPdfDocument.SearchHit) {
        revealSourcePage(hit.pageIndex)
        scrollTo(hit.pageIndex, hit.rects.firstOrNull()?.top, keepIfVisible = true)
    }

    /** Shows a found note on its page and selects it. */
    private fun findNoteResult(note: StoredHighlight) {
        revealSourcePage(note.pageIndex)
        selectAnnotation(note.id)
    }

    /** Shows the PDF page of a handwriting hit; a hit without a PDF page has nothing to show here. */
    private fun findInkResult(hit: InkPageIndex.Hit) {
        hit.pdfPage?.let { revealSourcePage(it) }
    }

    /**
     * True once the starting position has been restored; page recording
     * waits for it.
     */
    var positionSettled by mutableStateOf(false)
        private set

    /** Whether shown pages are recorded as reading position and visits. */
    var recordsPosition = true

    private var dwellJob: Job? = null

    /** Where the reader was before the last reference or figure jump. */
    var jumpOrigin by mutableStateOf<JumpOrigin?>(null)
        private set

    var shownTarget by mutableStateOf<ShownTarget?>(null)
        private set

    private var shownTargetJob: Job? = null

    /**
     * A pending request for the reading split to reveal a target; its serial
     * tells repeated requests for the same target apart.
     */
    var readingReveal by mutableStateOf<ReadingReveal?>(null)
        private set

    /**
     * Holds a pair of ints. It is plain state, so changing it does not recompose.
     */
    internal var anchor: Pair<Int, Int>? = null

    /**
     * Built on first use only. The surface lambda is evaluated each time it is called, so cards
     * made after a mode switch are attributed to the current mode.
     */
    private val paperCardMaker: Lazy<PaperCardMaker> = lazy {
        com.bradania.desktop.ai.paperCardMaker {
            if (mode == Mode.READING) Analytics.Surface.READING else Analytics.Surface.PDF
        }
    }

    internal var similar by mutableStateOf<SimilarPanel?>(null)
        private set

    var similarFailed by mutableStateOf(false)
        private set

    /** The note file shown beside the paper; null when there is none. */
    var noteBeside by mutableStateOf<File?>(null)

    /** The note most recently sent, or null once it has been dismissed. */
    var noteSent by mutableStateOf<NoteDocument.Appended?>(null)
        private set

    private var markupNotice by mutableStateOf<MarkupNotice?>(null)

    private var armedTool by mutableStateOf(Tool.SELECT)

    internal var markerOutcome by mutableStateOf<TextCaptureOutcome?>(null)

    internal var hidden by mutableStateOf<Set<HideOption>>(emptySet())

    var stickyDraft by mutableStateOf<StickyDraft?>(null)
        private set

    var openNoteIds by mutableStateOf<List<String>>(emptyList())
        private set

    /** The note currently open for editing: its id and its text before the edit. */
    var noteEdit by mutableStateOf<Pair<String, String>?>(null)
        private set

    // The note last closed by dismissNote and when, so a click right after the
    // dismiss keeps the panels closed instead of reopening them.
    private var noteDismissed: Pair<String, Long>? = null

    /** Set when resolving a sync conflict failed; cleared by [dismissConflictProblem] or a new resolve. */
    var conflictProblem: Boolean by mutableStateOf(false)
        private set

    /** The outline rows for the sidebar, or null when there are none. */
    var outline: List<OutlineRow>? by mutableStateOf(null)
        private set

    /** Whether the outline is an estimate. */
    var outlineEstimated: Boolean by mutableStateOf(false)
        private set

    private var outlineJob: Job? = null

    /** Most recently used page thumbnails, capped at [THUMBNAIL_CACHE] entries. */
    private val thumbnails = object : LinkedHashMap<Int, ImageBitmap>(16, 0.75f, true) {
        // Called after each insertion. Returning true drops the least recently accessed page once
        // the map holds more than THUMBNAIL_CACHE entries, so it never keeps more than 48
        // thumbnails.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ImageBitmap>?): Boolean =
            size > THUMBNAIL_CACHE
    }

    // Reading split: a Reading panel shown next to the PDF. The preference is
    // persisted separately (AppPrefs.readingSplitPdf).
    /** Show the Reading split panel. */
    var readingSplit by mutableStateOf(false)
        private set

    // Whether the pane has room for the split; without it the panel is not
    // shown and toggling it does nothing.
    var readingSplitRoom by mutableStateOf(true)

    /** Which side has the keyboard. */
    var splitSide by mutableStateOf(SplitSide.READING)

    /**
     * Padding in doc units added on every side of an ink match frame.
     */
    private val INK_FRAME_PAD = 9f

    /**
     * Marked volatile so a write from one thread is visible to reads from other threads.
     */
    @Volatile
    private var anchorJob: Job? = null

    private var archiveWatch: Job? = null

    // Mask cache, keyed by InlineMath.maskCacheKey.
    private val inlineMathMasks = object : LinkedHashMap<String, ImageBitmap>() {}

    // Width available to the figure slot pane, or null before it is known. The offered/shown
    // flags are live reads of [FigureSlotLayout.fits]/[FigureSlotLayout.room].
    var figureSlotPaneWidth: Float? by mutableStateOf(null)

    var contextFigureId: String? by mutableStateOf<String?>(null)

    /**
     * This always reflects the session's current model and is never cached here.
     */
    val annotations: AnnotationDocModel
        get() = session.annotations

    /**
     * This only bumps a counter. It does not run a search.
     */
    fun noteSearched() {
        sessionSearches++
    }

    companion object {
        private const val TAG = "BradaniaReader"

        const val RESUME_WAIT_MILLIS = 6000L

        private const val FLASH_BLINKS = 3

        private const val FLASH_BLINK_MILLIS = 160L

        const val SHOWN_REFERENCE_MILLIS = 2500L

        const val REVEAL_WAIT_MILLIS = 8000L

        private const val SYNCED_ANNOTATION_WAIT_MILLIS = 20000L

        private const val PROBE_CHARS = 40

        private const val MIN_NEEDLE = 4

        const val VISIT_DWELL_MILLIS = 1500L

        const val READING_FOLLOW_DEBOUNCE_MILLIS = 250L

        private const val TOP_ITEM_MIN_VISIBLE_PX = 96

        const val STICKY_HIT_RADIUS_PT = 10f

        private const val THUMBNAIL_CACHE = 48

        const val FIGURE_RENDER_WIDTH_DP = 1400f

        const val FIGURE_MAX_SCALE = 8f

        /** Red, green and blue components of each highlight family, in entry order. */
        internal val PALETTE: List<Triple<Int, Int, Int>> = HighlightFamily.entries.map {
            // Splits a packed 0xRRGGBB value into its channels, with the top byte ignored;
            // 0x3366CC gives (0x33, 0x66, 0xCC), which is (51, 102, 204).
            Triple(it.rgb shr 16 and 0xff, it.rgb shr 8 and 0xff, it.rgb and 0xff)
        }

        /** Turns U+FFFE, U+0002 and soft hyphens into spaces, collapses whitespace
         *  to single spaces and lowercases the result. */
        internal fun foldWords(s: String): String =
            s.replace('\uFFFE', ' ').replace('\u0002', ' ').replace('\u00AD', ' ')
                .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").lowercase()

        /** The first non-empty trimmed line of a quote, cut to at most 40 chars,
         *  on a word boundary when one lies past position 4. */
        internal fun searchNeedle(quote: String): String {
            val line = quote.lineSequence().map { it.trim() }
                .firstOrNull { it.isNotEmpty() } ?: return ""
            // The line is already trimmed, so a short line comes back as is.
            if (line.length <= 40) return line
            // lastIndexOf searches backward from index 40, so a word cut never runs past 40 chars.
            // With no space after position 4, the line is cut hard at 40 instead.
            val cut = line.lastIndexOf(' ', 40)
            return (if (cut > 4) line.substring(0, cut) else line.substring(0, 40)).trim()
        }
    }

    /** The live ink model, from the shared session. */
    val ink: InkDocModel get() = session.ink

    /** The ink version, from the shared session. */
    val inkVersion: Int get() = session.inkVersion

    // Sync status and pending-push count, from the shared session.
    val syncStatus get() = session.syncStatus

    val pendingPushCount get() = session.annotations.pendingPushCount

    /** The cached engine for this paper, created on first use. */
    internal val translationPaint: ReaderTranslationPaint
        get() = translationEngine ?: ReaderTranslationPaint(this, scope).also {
            // Stores the engine in both places on first use, so later reads and the shared session
            // see the same instance rather than a second one.
            translationEngine = it
            session.translationPaint = it
        }

    /** The engine if it has been created, else null. */
    internal val translationPaintMade: ReaderTranslationPaint? get() = translationEngine

    /** Shows or hides the translation painted in place on the PDF. */
    fun showPdfTranslation(on: Boolean) {
        // Reading translationPaint creates the engine if needed, so turning the display off still
        // builds an engine.
        val engine = translationPaint
        engine.showsInPlace = on
        // Only the in-place painted engine is kept as the source; hiding clears it to null.
        translationPaintSource = if (on) engine else null
    }

    /** Loads the reading structure unless it is loading or ready. */
    internal fun ensureStructure() {
        // Loading and ready states are left alone; only idle or failed retries, so repeated calls
        // do not start duplicate loads.
        if (readingStatus == ReadingStatus.Idle || readingStatus == ReadingStatus.Failed) loadStructure()
    }

    /**
     * Zero until page sizes are known.
     */
    val pageCount get() = pageSizes.size

    var sidebarVisible: Boolean
        get() = sidebarShown
        set(value) {
            // Opening reports the tab shown.
            if (value && !sidebarShown) noteSidebarTab(sidebarTabShown)
            // Assigned after the check so the check sees the old visibility.
            sidebarShown = value
        }

    var sidebarTab: SidebarTab
        get() = sidebarTabShown
        set(value) {
            // Reports only a change of tab while the sidebar is open.
            if (value != sidebarTabShown && sidebarShown) noteSidebarTab(value)
            sidebarTabShown = value
        }

    private fun noteSidebarTab(tab: SidebarTab) {
        val feature = when (tab) {
            SidebarTab.OUTLINE -> Feature.OUTLINE_OPENED
            SidebarTab.PAGES -> Feature.THUMBNAILS_OPENED
            else -> return
        }
        // The surface follows the current mode, so the same tab logs under reading or PDF.
        val surface = if (mode == Mode.READING) Surface.READING else Surface.PDF
        Analytics.featureUsed(feature, surface = surface)
    }

    val handwritingFind: HandwritingFindState get() =
        HandwritingFindState.of(
            DesktopHandwriting.onThisOs,
            DesktopHandwriting.enabled,
            ink.inkedPageCount > 0,
            DesktopHandwriting.mayRead(freeSurface),
            DesktopHandwriting.status,
            DesktopHandwriting.choice(),
        )

    /**
     * Returns null unless handwriting find is Ready, so find runs without ink search when the OS,
     * setting, inked pages or status rule it out. The file path is read once here and reused by
     * every query.
     */
    private fun inkSearch(): FindModel.InkSearch? = (handwritingFind as? HandwritingFindState.Ready)?.let {
        val rootPath = paper.file.absolutePath
        FindModel.InkSearch(
            search = { query -> inkSearchQuery(rootPath, query) },
            refresh = { DesktopHandwriting.refresh(paper.file, freeSurface) },
        )
    }

    /**
     * Builds one padded frame per match box for the current find query. Doc space is Y-up, so top
     * is maxY + 9 and bottom is minY - 9; a box spanning y 100..120 yields top 129, bottom 91.
     */
    fun inkFrames(hit: InkPageIndex.Hit): List<RectF> =
        // Doc space is Y-up, so maxY is the top; pad every side so the frame clears the strokes.
        hit.page.matchBounds(find.query).map { box ->
            RectF(box.minX - INK_FRAME_PAD, box.maxY + INK_FRAME_PAD, box.maxX + INK_FRAME_PAD, box.minY - INK_FRAME_PAD)
        }

    /** Focused hit frames on this displayed page. */
    fun inkFramesOn(pageIndex: Int): List<RectF> =
        find.focusedInk?.takeIf { it.displayPage == pageIndex }?.let(::inkFrames)
            ?: emptyList()

    /** Opens the document. On invalid-password failures the paper stays closed. */
    suspend fun open() = open(session.pdfPassword)

    /** Retries opening with a typed password while the password gate is up. */
    fun unlock(password: String) {
        // Ignored unless the gate is up, no unlock is already running and no document is open, so
        // repeated taps launch at most one retry.
        if (!passwordRequired || unlocking || document != null) return
        unlocking = true
        scope.launch {
            // The flag is cleared in finally so a failed or cancelled attempt still lets the user
            // try again.
            try { open(password) } finally { unlocking = false }
        }
    }

    /**
     * Opens with [password] (null = no document password). A wrong password
     * raises the gate instead of failing the paper. The password is remembered
     * on the session only once the document opened.
     */
    private suspend fun open(password: String?) {
        try {
            val d = try {
                PdfiumEngine.open(paper.file, password)
            } catch (e: PdfPasswordException) {
                // A wrong password must not stick, so a later unlock does not
                // silently retry it; a different stored password is kept.
                if (session.pdfPassword == password) session.pdfPassword = null
                // A null password only means the file needs one, so the gate shows as wrong only
                // after a typed or stored password was rejected.
                passwordWrong = password != null
                passwordRequired = true
                return
            }
            // The paper opened — only now is the password remembered for the session.
            if (password != null) session.pdfPassword = password
            passwordRequired = false
            passwordWrong = false
            val n = d.pageCount()
            // Sizes for every page are read up front, before the document is published.
            pageSizes = (0 until n).map { d.pageSizePoints(it) }
            cache = PageRenderCache(d, scope)
            // The document is published only after page sizes and the render cache exist.
            document = d
            scope.launch { pageLabels = PageLabels.of(d) }
            // Wait for the shared session state before restoring the position.
            session.awaitLoaded()
            focusRequests++
            // Restore the last-read position once the session is loaded.
            scope.launch { restorePosition(n) }
            // Default open view: an unlocked user who chose Reading opens the
            // document directly in it; the mode is recorded as used.
            if (AppPrefs.defaultOpenReading &&
                BillingStore.entitlements.isUnlocked && mode == Mode.PDF) {
                mode = Mode.READING
                sessionModes.add("reading")
                if (!paper.isLocal && !paper.isCompanion) FirstStepsChecklist.noteReadingDone()
            }
            // Default ink: when opted in and allowed, the document opens with
            // the pen active instead of the select tool.
            if (AppPrefs.defaultInkOn && tool == Tool.SELECT &&
                (BillingStore.entitlements.isUnlocked || freeSurface)) {
                tool = Tool.PEN
            }
            loadStructure()
            // Archive imports for this paper that arrive while the reader is
            // open are picked up without reopening the paper.
            if (archiveWatch == null) archiveWatch = scope.launch {
                session.archiveImported.collect {
                    reactToArchive(session.paper.documentId)
                    // The epoch is bumped only after reactToArchive returns for that import.
                    session.bumpArchiveEpoch()
                }
            }
            // Report the open with its page count.
            noteOpened(n)
        } catch (e: CancellationException) {
            // Never absorb cancellation — a cancelled reader must not report a
            // failed open.
            throw e
        } catch (e: Exception) {
            Log.w("BradaniaReader", "open failed: ${e::class.simpleName}")
            openFailed = true
            // An unreadable paper is reported once per reader.
            if (!openReported) {
                // Shares the flag with noteOpened, so after a failure a later successful open in
                // the same reader is not reported either.
                openReported = true
                Analytics.paperOpenFailed("unreadable", paper.openedVia, paper.documentId)
            }
        }
    }

    /**
     * Reports the first successful open once: open latency, page count and the
     * opened milestone, and attaches the session tally to annotations and ink.
     */
    private fun noteOpened(pages: Int) {
        if (openReported) return
        openReported = true
        // A zero or negative open timestamp means none was recorded, so latency falls back to the
        // session start time.
        val startedAt = paper.openedAtMillis.takeIf { it > 0L } ?: sessionStartedAt
        Analytics.paperOpen(System.currentTimeMillis() - startedAt, pages, paper.openedVia)
        if (!Paywall.isFreeSurface(paper)) Milestones.paperOpened(paper.documentId)
        if (!paper.isLocal && !paper.isCompanion) FirstStepsChecklist.notePaperOpened(paper.documentId)
        // The tally is attached only when annotations have none, and the same tally goes to ink.
        if (session.annotations.tally == null) {
            session.annotations.tally = sessionTally
            session.ink.tally = sessionTally
        }
    }

    /** The kind of link a jump followed. */
    enum class JumpKind { REFERENCE, FIGURE }

    fun close() {
        if (closed) return
        closed = true
        selectionJob?.cancel()
        // Checking isInitialized avoids creating a card maker just to cancel it.
        if (paperCardMaker.isInitialized()) paperCard.cancel()
        archiveWatch?.cancel()
        find.close()
        figureHover.dismiss()
        // Position is saved only after the start was restored, otherwise closing during the wait
        // for the first pull would overwrite the saved resume page with page one.
        if (positionSettled && pageCount > 0 && recordsPosition) {
            /* A page still waiting out its dwell is counted as visited. */
            if (dwellJob?.isActive == true) {
                dwellJob?.cancel()
                session.recordVisit(currentPage, pageCount)
            }
            session.recordPosition(currentPage, pageCount)
        }
        // The tally may have been replaced by a later session on the same paper; only the owner of
        // the installed tally reports it and clears both tallies, so one session never reports or
        // detaches another's.
        if (session.annotations.tally === sessionTally) {
            Analytics.readingSession(
                System.currentTimeMillis() - sessionStartedAt,
                sessionModes,
                sessionSearches,
                sessionFigurePins,
                sessionTally,
            )
            session.annotations.tally = null
            session.ink.tally = null
        }
        translationEngine?.let { engine ->
            engine.close()
            // The shared paint is cleared only if it is still this engine, not one installed by
            // another session.
            if (session.translationPaint === engine) session.translationPaint = null
        }
        translationEngine = null
        translationPaintSource = null
        PaperSessions.release(session)
        UsageMeter.flush()
        document?.close()
        document = null
        cache?.evictAll()
    }

    /**
     * Scrolls to the paper's explicit initial page when it is in range;
     * otherwise to the saved resume page, after waiting a bounded time for
     * the session's first reading-state pull. Marks the position settled.
     */
    private suspend fun restorePosition(count: Int) {
        val explicit = paper.initialPage?.takeIf { it in 0 until count }
        if (explicit != null) {
            scrollTo(pageIndex = explicit)
            session.recordOpen()
            positionSettled = true
            return
        }
        /* Waits at most 6 seconds for the first pull of reading state. */
        if (session.pullsReadingState) {
            // A timeout yields null and the restore continues with whatever resume page is stored
            // locally.
            withTimeoutOrNull(RESUME_WAIT_MILLIS) { session.firstPull.await() }
        }
        /* A missing or out-of-range saved page leaves the view at page one,
         * as does any scroll that already happened. */
        val resume = ReadingStateStore.resumePageIndex(paper.documentId)?.takeIf { it in 1 until count }
        // Any scroll offset or pending request means the user or a jump moved the view while
        // waiting for the pull; the saved page must not yank them back.
        val untouched = listState.firstVisibleItemIndex == 0 &&
            listState.firstVisibleItemScrollOffset == 0 &&
            scrollRequest == null
        if (resume != null && untouched) scrollTo(resume)
        session.recordOpen()
        positionSettled = true
    }

    fun notePageShown(pageIndex: Int) {
        /* Nothing is recorded until the starting position is settled. */
        if (!positionSettled) return
        if (pageCount == 0 || closed || !recordsPosition) return
        session.recordPosition(pageIndex, pageCount)
        /* A page counts as visited only once it has stayed shown for 1.5 s. */
        dwellJob?.cancel()
        // Each new page cancels the previous dwell, so fast scrolling past pages records no visits
        // for them.
        dwellJob = scope.launch {
            delay(VISIT_DWELL_MILLIS)
            session.recordVisit(pageIndex, pageCount)
        }
    }

    /**
     * Records the current scroll position of the PDF or reading list as the
     * jump origin. An origin already held is kept; only its kind is updated.
     */
    fun noteJumpOrigin(reading: Boolean, kind: JumpKind = JumpKind.REFERENCE) {
        val current = jumpOrigin
        // The origin is not overwritten while held, only retagged with the latest jump kind.
        if (current != null) {
            // Keeping the held position means a chain of jumps returns to where reading began, not
            // to the previous jump target.
            if (current.kind != kind) jumpOrigin = current.copy(kind = kind)
            return
        }
        val state = if (reading) readingListState else listState
        jumpOrigin =
            JumpOrigin(reading, state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset, kind)
    }

    /** Blinks [target], then shows it steadily for a while before clearing it. */
    private fun flash(target: ShownTarget) {
        // Cancelling first keeps a new flash from being cleared early by the previous one's timer.
        shownTargetJob?.cancel()
        shownTargetJob = scope.launch {
            // Six steps of 160 ms each: visible on even beats, so the target blinks on three times
            // over 960 ms before the steady 2.5 s display.
            repeat(BLINK_PRESSES) { beat ->
                shownTarget = target.copy(lit = beat % 2 == 0)
                delay(BLINK_HALF_CYCLE_MS)
            }
            shownTarget = target
            delay(SHOWN_REFERENCE_MILLIS)
            shownTarget = null
        }
    }

    /**
     * Jumps the PDF to a reference-list entry, noting the origin first, and
     * blinks the entry's lines.
     */
    fun showReferenceOnPdf(entry: ReferenceListEntry) {
        noteJumpOrigin(reading = false)
        scrollTo(pageIndex = entry.pageIndex, pageY = entry.rect.top)
        flash(ShownTarget(entry.pageIndex, entry.lineRects))
    }

    /** Clears the reveal if it is still the given one. */
    fun consumeReadingReveal(reveal: ReadingReveal) {
        // Comparing serials keeps a newer reveal issued meanwhile from being cleared by an older
        // one's consumer.
        if (readingReveal?.serial == reveal.serial) readingReveal = null
    }

    /**
     * Requests a scroll to [pageIndex], clamped to the document, optionally to
     * [pageY] and [pageX] on that page; [keepIfVisible] is passed on to the viewer.
     */
    fun scrollTo(pageIndex: Int, pageY: Float? = null, pageX: Float? = null, keepIfVisible: Boolean = false) {
        if (pageCount == 0 && document == null) return
        // Clamps into the document; with a document open but pageCount still 0 the upper bound is
        // raised to 0, so the target is page 0 rather than an invalid range.
        val target = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // A fresh serial makes the request differ from the last even for the same page and
        // offsets.
        scrollSerial += 1
        scrollRequest = ScrollRequest(target, pageY, scrollSerial, pageX, keepIfVisible = keepIfVisible)
    }

    /** Shows [pageIndex] in the PDF, leaving reading mode unless the split is shown. */
    fun goToPage(pageIndex: Int) {
        // With the split shown, the PDF is already visible beside the reading list, so the mode is
        // left alone.
        if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
        scrollTo(pageIndex)
    }

    /**
     * In reading mode, scrolls the reading list to the first item from
     * [pageIndex] on; otherwise, or when there is none, goes to the PDF page.
     */
    fun goToTypedPage(pageIndex: Int) {
        if (mode == Mode.READING && !readingSplitShown) {
            // sourcePage is compared against pageIndex + 1, so reading items carry one-based page
            // numbers while pageIndex is zero-based; e.g. pageIndex 4 matches the first item with
            // sourcePage 5 or later.
            val index = readingItems.indexOfFirst { it.sourcePage >= pageIndex + 1 }
            if (index >= 0) {
                readingListState.requestScrollToItem(index)
                return
            }
        }
        goToPage(pageIndex)
    }

    /**
     * Navigate to (reveal) a [target] in BOTH modes. Shared by every results list. A target coming
     * from the reading surface may switch the reader into reading mode; the reading pane is then
     * driven, otherwise the PDF pane.
     *
     * Waits (bounded) for the reader load and the page layout before revealing.
     */
    internal fun reveal(target: ReaderTarget, rememberOrigin: Boolean = false): Job = scope.launch {
        // Each wait is bounded to 8 s. Once it times out, the code continues and relies on the
        // document check below.
        withTimeoutOrNull(REVEAL_WAIT_MILLIS) { awaitDocument() }
        // With no loaded document nothing is revealed, even if the load wait timed out.
        val doc = document ?: return@launch
        withTimeoutOrNull(REVEAL_WAIT_MILLIS) { awaitPositionSettled() }
        // Remember the origin BEFORE switching panes; it counts as a reading origin only when the
        // reader is in reading mode without the split.
        if (rememberOrigin) noteJumpOrigin(mode == Mode.READING && !readingSplitShown)
        // Clamps into 0..pageCount-1. With zero pages the upper bound is held at 0, so the page is
        // 0 instead of coerceIn throwing on an empty range.
        val page = target.page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // The rows of the highlight being visited ([ReaderTarget.annotationId]), else those matching
        // the remote annotation id. The set is empty for non-annotation navigation.
        val targetRows = target.annotationId?.let { id ->
            annotations.highlights.filter { it.id == id }
        }.orEmpty()
        // Local highlight-id matches take priority. The remote id is consulted only when there are
        // none.
        val rows = targetRows.ifEmpty { annotationsFor(target.remoteAnnotationId) }

        // While the reading surface is in use, drive it rather than the PDF.
        if (revealInReading(target, page, rows)) return@launch
        // PDF-surface navigation: reveal the annotation (select + flash + scroll) via its rows.
        if (rows.isNotEmpty()) {
            revealAnnotation(rows, page)
        } else if (target.remoteAnnotationId != null) {
            // The reveal points at an annotation this device doesn't have locally yet. Wait for the
            // matching local row, then reveal the annotation properly. If it never appears, nothing
            // further is shown.
            revealWhenSynced(target.remoteAnnotationId, page)
        } else {
            revealWords(doc, page, target)
        }
    }

    /** Local rows whose Mendeley id is [remoteId]; empty if there are none or [remoteId] is blank. */
    private fun annotationsFor(remoteId: String?): List<StoredHighlight> {
        // Null and empty ids both give an empty list, so a blank remote id never matches rows with
        // an empty mendeleyId.
        val id = remoteId?.takeIf { it.isNotEmpty() } ?: return emptyList()
        return annotations.highlights.filter { it.remoteKey == id }
    }

    /**
     * An entry ([remoteId]) that isn't locally available yet. Goes to [page], waits (bounded) for the
     * matching local row to appear, then reveals the annotation properly (select + flash + scroll).
     * Skips the reveal if the user navigated away, and times out quietly if the row never lands.
     */
    private suspend fun revealWhenSynced(remoteId: String, page: Int) {
        goToPage(page)
        val rows = withTimeoutOrNull(SYNCED_ANNOTATION_WAIT_MILLIS) {
            var found = annotationsFor(remoteId)
            // Polls every 100 ms for the remote id to turn up among the local rows. The 20 s bound
            // makes a null result, so the method returns with only the page change done.
            while (found.isEmpty()) {
                delay(100)
                found = annotationsFor(remoteId)
            }
            found
        } ?: return
        // Only flash if we're still on the revealed page; otherwise the user navigated away.
        if (currentPage == page) revealAnnotation(rows, page)
    }

    /**
     * Drive reading reveals while the reading pane is active; returns whether it did. Bails out if
     * the reading html never loads.
     */
    private suspend fun revealInReading(
        target: ReaderTarget,
        page: Int,
        rows: List<StoredHighlight>,
    ): Boolean {
        // A target from the reading surface switches a plain PDF reader into reading mode, when
        // reading is available to the user.
        val fromReading = target.mode == NoteSource.Mode.READING
        // The switch is only allowed from plain PDF mode without the split, and only when reading
        // is unlocked or free.
        if (fromReading && mode == Mode.PDF && !readingSplitShown &&
            (BillingStore.entitlements.isUnlocked || freeSurface)
        ) {
            toggleMode()
        }
        // Only reading mode drives the reading pane; with the split open, only reading targets do.
        if (mode != Mode.READING || (!fromReading && readingSplitShown)) return false
        // Wait for the reading html — but only if it isn't already ready, so we don't await a
        // Loading→Ready TRANSITION that already happened (which would burn the whole 8s).
        if (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
            withTimeoutOrNull(REVEAL_WAIT_MILLIS) {
                // Polls every 20 ms rather than awaiting a status change, so a state that became
                // Ready before this check is still seen at once; the timeout ends the poll after 8
                // s at most.
                while (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
                    kotlinx.coroutines.delay(20)
                }
            }
        }
        // Reached when the status left Loading/Idle without becoming Ready, or when the 8 s wait
        // ran out. In both cases the caller goes on to reveal in the PDF.
        if (readingStatus != ReadingStatus.Ready) {
            // Reading unavailable: fall back to the PDF unless the split is shown; the caller
            // continues to the flash.
            if (!readingSplitShown) mode = Mode.PDF
            return false
        }
        // Anchor by the target's block id, else the first row's anchor block.
        val blockId = target.blockId ?: rows.firstOrNull()?.anchorBlockId
        // Paint the target range only for targets coming from the reading surface.
        val range = if (fromReading) target.range else null
        val highlightId = rows.firstOrNull()?.id
        // A click re-reveals the same fragment; bump the serial so the reading pane re-fires its
        // scroll.
        scrollSerial += 1
        readingReveal = ReadingReveal(blockId, page, range, highlightId, scrollSerial)
        return true
    }

    /**
     * Reveal an existing annotation: navigate, scroll to it, then select + flash. Preferring the row
     * on the revealed page, fall back to the first. A sticky NOTE shows its existing note instead of
     * being selected.
     */
    private fun revealAnnotation(rows: List<StoredHighlight>, page: Int) {
        // Rows may cover several pages. The row on the clamped target page wins, and otherwise the
        // first row is used; callers only pass a non-empty list, so first() cannot throw.
        val row = rows.firstOrNull { it.pageIndex == page } ?: rows.first()
        goToPage(row.pageIndex)
        val rects = row.pageRects
        scrollTo(
            row.pageIndex,
            rects.maxOfOrNull { maxOf(it.top, it.bottom) },
        )
        // A STICKY NOTE opens its existing note directly; everything else selects the annotation.
        if (row.kind == "sticky_note") showNote(row.id)
        else selectAnnotation(row.id)
        // Every rect from all rows on the chosen page is flashed, not just the selected row's.
        flash(ShownTarget(row.pageIndex, rows.filter { it.pageIndex == row.pageIndex }.flatMap { it.pageRects }))
    }

    /**
     * Goes to [page] and, when the quoted words of [target] can be found there, scrolls to
     * them and flashes their rects.
     */
    private suspend fun revealWords(doc: OpenPdfDocument, page: Int, target: ReaderTarget) {
        val rects = locateWords(doc, page, target)
        goToPage(page)
        if (rects.isNotEmpty()) {
            // Scrolls to the lowest edge of all rects, taking the larger of top and bottom since
            // either may be greater.
            scrollTo(page, rects.maxOf { maxOf(it.top, it.bottom) })
            flash(ShownTarget(page, rects))
        }
    }

    /**
     * Finds the rects of the words [target] quotes on [page]. A saved PDF range is trusted
     * only while the text under it still matches the quote; otherwise the quote is searched.
     */
    private suspend fun locateWords(doc: OpenPdfDocument, page: Int, target: ReaderTarget): List<RectF> {
        val quote = target.quote?.let { foldWords(it) } ?: ""
        // A stored range is only meaningful for notes taken in PDF mode, so other modes fall
        // through to search.
        val range = target.range?.takeIf { target.mode == NoteSource.Mode.PDF }
        if (range != null) {
            val said = runCatching { foldWords(doc.selectedText(page, range)) }.getOrDefault("")
            val probe = quote.take(PROBE_CHARS)
            // The saved range is trusted when its text and the first 40 folded characters of the
            // quote agree in either direction as a prefix; an empty quote accepts any non-empty
            // text under the range.
            if (said.isNotEmpty() && (probe.isEmpty() || said.startsWith(probe) || probe.startsWith(said))) {
                runCatching { doc.selectionRects(page, range) }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it }
            }
        }
        val needle = searchNeedle(target.quote ?: return emptyList())
        // Too short a needle would match almost anywhere
        if (needle.length < MIN_NEEDLE) return emptyList()
        // Only the first match on the page is used; a failed search yields no rects rather than an
        // error.
        return runCatching { doc.search(page, needle) }.getOrNull()?.firstOrNull()?.rects ?: emptyList()
    }

    fun jumpBack() {
        val origin = jumpOrigin ?: return
        jumpOrigin = null
        if (origin.reading) {
            // A reading-mode origin is only restored while still in reading mode, and the origin
            // is consumed either way.
            if (mode != Mode.READING) return
            readingListState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        } else {
            if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
            scrollRequest = null
            listState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        }
    }

    fun forgetJumpOrigin() {
        jumpOrigin = null
    }

    fun consumeScrollRequest(request: ScrollRequest) {
        // Only clears the request if no newer one, with a different serial, has replaced it.
        if (scrollRequest?.serial == request.serial) scrollRequest = null
    }

    fun revealSourcePage(pageIndex: Int) {
        if (mode == Mode.READING && readingSplitRoom && document != null) {
            readingSplit = true
            scrollTo(pageIndex)
        } else {
            goToPage(pageIndex)
        }
    }

    fun requestFocus() {
        focusRequests++
    }

    fun viewport(pageIndex: Int, pxPerPoint: Float): PdfViewport {
        val size = pageSizes[pageIndex]
        return PdfViewport(
            pageIndex,
            pxPerPoint,
            0f,
            0f,
            (size.width * pxPerPoint).toInt().coerceAtLeast(1),
            (size.height * pxPerPoint).toInt().coerceAtLeast(1),
        )
    }

    /**
     * Handles a press on [pageIndex]: extends the current selection when [extend] is set and it
     * is on the same page, otherwise drops it, picks any annotation under the point and
     * anchors a new selection at the pressed character.
     */
    fun pressAt(pageIndex: Int, point: Offset, extend: Boolean, stickyRadius: Float = STICKY_HIT_RADIUS_PT) {
        val doc = document ?: return
        selectionJob?.cancel()
        // Cancelling the previous job first keeps a stale press from overwriting the selection of
        // a newer one.
        selectionJob = scope.launch {
            val current = selection
            val charIndex = doc.charIndexAt(pageIndex, point)
            // A negative index means no character under the point; an extending press then leaves
            // the selection as it was.
            if (charIndex < 0) {
                if (!extend) {
                    selection = null
                    selectedAnnotationId = hitAnnotation(pageIndex, point, stickyRadius)?.id
                }
                return@launch
            }
            if (extend && current != null && current.pageIndex == pageIndex) {
                // The extended range spans both the old selection and the new character, so
                // pressing inside it never shrinks it.
                val range = IntRange(
                    minOf(current.range.first, charIndex),
                    maxOf(current.range.last, charIndex),
                )
                apply(doc, pageIndex, range)
            } else {
                selection = null
                selectedAnnotationId = hitAnnotation(pageIndex, point, stickyRadius)?.id
                anchor = pageIndex to charIndex
            }
        }
    }

    fun dragTo(pageIndex: Int, point: Offset) {
        val doc = document ?: return
        // Dragging only extends a selection started on the same page; a drag onto another page, or
        // with no anchor set, is ignored.
        if (pageIndex != anchor?.first) return
        val start = anchor?.second ?: return
        // Each drag step cancels the previous selection job, so a slow earlier computation cannot
        // overwrite a newer selection.
        selectionJob?.cancel()
        selectionJob = scope.launch {
            dragTo(doc, pageIndex, point, start)
        }
    }

    /** Right-click keeps a selection it lands on; otherwise it selects the annotation under the
     *  point, or failing that the word there. */
    fun selectForContextMenu(pageIndex: Int, point: Offset, stickyRadius: Float = STICKY_HIT_RADIUS_PT) {
        val current = selection
        // The check needs the same page as well as a hit rect, since rects are in page coordinates
        // and would match points on other pages.
        val onCurrentSelection =
            current?.pageIndex == pageIndex && current.rects.any { it.containsPagePoint(point) }
        if (onCurrentSelection) return
        // An already selected annotation is not reselected, which would cancel the selection job
        // and clear the selection again.
        hitAnnotation(pageIndex, point, stickyRadius)?.let { hit ->
            if (selectedAnnotationId != hit.id) selectAnnotation(hit.id)
            return
        }
        selectWordAt(pageIndex, point)
    }

    fun selectWordAt(pageIndex: Int, point: Offset) {
        val doc = document ?: return
        selectionJob?.cancel()
        selectionJob = scope.launch {
            selectWordAt(doc, pageIndex, point)
        }
    }

    /**
     * Text and rects are both taken from the same range and page, so the shown highlight always
     * matches the copied text.
     */
    internal suspend fun apply(doc: OpenPdfDocument, pageIndex: Int, range: IntRange) {
        selection = Selection(
            pageIndex = pageIndex,
            range = range,
            text = doc.selectedText(pageIndex, range),
            rects = doc.selectionRects(pageIndex, range),
        )
    }

    fun clearSelection() {
        selectionJob?.cancel()
        selection = null
        selectedAnnotationId = null
        anchor = null
    }

    fun selectAnnotation(id: String?) {
        selectionJob?.cancel()
        // An annotation and a text selection are exclusive: choosing one clears the other.
        selection = null
        selectedAnnotationId = id
    }

    val selectedAnnotation: StoredHighlight?
        get() {
            val id = selectedAnnotationId ?: return null
            return annotations.highlights.firstOrNull { it.id == id }
        }

    fun hitAnnotation(pageIndex: Int, point: Offset, stickyRadius: Float = STICKY_HIT_RADIUS_PT): StoredHighlight? {
        val candidates = annotations.highlights.filter { it.pageIndex == pageIndex }
        // Sticky notes win over other highlights: a note counts as hit when the point is within
        // stickyRadius of its rect's top-left corner on both axes, not inside the rect.
        val sticky = candidates.lastOrNull { hl ->
            hl.kind == "sticky_note" && hl.pageRects.any { r ->
                abs(point.x - r.left) <= stickyRadius && abs(point.y - r.top) <= stickyRadius
            }
        }
        if (sticky != null) return sticky
        // Later highlights are drawn over earlier ones, so lastOrNull picks the topmost; other
        // kinds need the point inside a rect, with a 1f margin.
        return candidates.lastOrNull { hl ->
            hl.kind != "sticky_note" &&
                hl.pageRects.any { it.containsPagePoint(point, 1f) }
        }
    }

    internal val paperCard get() = paperCardMaker.value

    internal val paperCardPaper: PaperCardSidecar.Paper?
        get() {
            // Companion papers never get a paper card; otherwise the card is offered only when
            // keepsCard holds.
            if (paper.isCompanion) return null
            return PaperCardSidecar.Paper(
                documentId = paper.documentId,
                pdf = paper.file,
                title = paper.title,
                authors = paper.metadata?.authors.orEmpty(),
                year = paper.metadata?.year,
                contentSha1 = paper.filehash,
                isSample = Paywall.isFreeSurface(paper),
                groupId = paper.groupId,
            ).takeIf { it.keepsCard }
        }

    fun makePaperCard(previous: PaperCardSidecar.SidecarCard? = null): Boolean {
        // Returns false without calling the maker when this paper cannot have a card.
        val paper = paperCardPaper ?: return false
        return paperCard.make(scope, paper, previous)
    }

    internal fun findSimilar(
        query: SimilarQuery?,
        source: Analytics.RelatedSource = Analytics.RelatedSource.SELECTION,
    ): Boolean {
        // The paywall check comes first, so a blocked user neither sees the failure notice nor has
        // it cleared.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SIMILAR)) return false
        // A null query means nothing usable was selected; the failure flag is raised for the UI to
        // show.
        if (query == null) {
            similarFailed = true
            return false
        }
        similarFailed = false
        similar = SimilarPanel(query, paper.file, scope, source = source).also { it.load() }
        sidebarVisible = true; sidebarTab = SidebarTab.SIMILAR
        return true
    }

    fun findSimilarToSelection(
        source: Analytics.RelatedSource =
            if (selection != null) Analytics.RelatedSource.SELECTION else Analytics.RelatedSource.ANNOTATION,
    ): Boolean = findSimilar(SimilarQuery.fromPdf(this), source)

    fun closeSimilar() {
        similar = null
        // Falls back to the annotations tab only if the similar tab was showing, leaving any other
        // tab alone.
        if (sidebarTab == SidebarTab.SIMILAR) sidebarTab = SidebarTab.ANNOTATIONS
    }

    fun dismissSimilarFailed() { similarFailed = false }

    /** Drops the sent-note notice. */
    fun dismissNoteSent() { noteSent = null }

    /** The sorted, distinct page indices of the highlights with this id. */
    fun annotationPages(id: String): List<Int> = annotations.highlights
        .filter { it.id == id }
        .map { it.pageIndex }
        .distinct()
        .sorted()

      /**
       * The passage that would go to the note right now: the live selection if there is one,
       * otherwise the selected annotation. Null when there is nothing to send.
       */
      val selectedPassage: NotePassage?
    get() {
      // The selection is read once into a local, so a change partway through this getter cannot
      // mix two selections.
      val selection = selection
      if (selection != null) {
        return NotePassage(
            quote = selection.text,
            pages = listOf(selection.pageIndex),
            source = NoteSource.pdfSelection(paper, selection.pageIndex, selection.range),
        )
      }
      val annotation = selectedAnnotation ?: return null
      val pages = annotationPages(annotation.id)
      val source = NoteSource.annotation(paper, annotation, pages, NoteSource.Mode.PDF)
      // A sticky note's own text is the note; a markup carries the text of its attached note.
      val notePassage =
          if (annotation.kind == "sticky_note")
              NotePassage(quote = null, pages = pages, comment = annotation.text, source = source)
          else
              NotePassage(
                  quote = annotation.displayText,
                  pages = pages,
                  comment = markupNoteText(annotation.id),
                  source = source,
              )
      // A passage with nothing in it is turned into null, so canSendToNote and sendToNote treat it
      // as nothing to send.
      return notePassage.takeUnless { it.isEmpty }
    }

      /** A note is beside the paper and there is something to send. */
      val canSendToNote: Boolean
    get() = noteBeside != null && selectedPassage != null

      fun sendToNote(
      passage: NotePassage? = selectedPassage,
      section: String? = ResearchThemes.sendTarget(noteBeside),
      surface: Analytics.ThemeSurface =
          if (selection != null) Analytics.ThemeSurface.PDF_SELECTION
          else Analytics.ThemeSurface.PDF_ANNOTATION,
      ): Boolean {
    // With no note beside the paper, or an empty passage, nothing is counted or launched and false
    // is returned.
    val target = noteBeside ?: return false
    if (passage == null || passage.isEmpty) return false

    HintCenter.featureUsed(HintId.RESEARCH_THEME)
    Analytics.themeSent(surface)
    scope.launch {
      // A failed send is reported as NOT_LOADED; cancellation still propagates.
      val result =
          try {
            SendToNote.send(paper, pageLabels, passage, target, section)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Throwable) {
            Log.w("BradaniaReader", "send to note: ${error::class.simpleName}")
            NoteDocument.Appended.NOT_LOADED
          }
      noteSent = result
    }
    // True means the send was started, not that it succeeded; the outcome arrives later through
    // setNoteSent.
    return true
      }

      /**
       * Marks the current selection with [kind], or removes or recolours a matching mark that is
       * already there.
       */
      fun annotateSelection(kind: String) {
    val selection = selection ?: return
    // The entitlement check comes before the empty-rects check, so a press with an empty selection
    // still goes through the paywall and may stop for the free surface.
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
    if (selection.rects.isEmpty()) return
    // Only highlights take the palette colour.
    val color = if (kind == "highlight") PALETTE[paletteIndex] else null
    val positions = selection.rects.map { AnnotationPosition.fromPageRect(it, selection.pageIndex) }
    val decision = pressOnMarkup(kind, positions, color).decision
    // Remove and Recolor were already carried out inside pressOnMarkup, so only Create falls
    // through to add a new mark; every decision but AlreadyMarked drops the selection.
    when (decision) {
        MarkupRepeat.Decision.AlreadyMarked -> return
        is MarkupRepeat.Decision.Remove -> {
            clearSelection()
            return
        }
        is MarkupRepeat.Decision.Recolor -> {
            clearSelection()
            return
        }
        MarkupRepeat.Decision.Create -> Unit
    }

    session.edit { annotateSelectionEdit(it, kind, positions, selection, color) }
    HintCenter.featureUsed(HintId.READER_BASICS)
    HintCenter.markupMade()
    clearSelection()
      }

      private suspend fun PaperSession.annotateSelectionEdit(
      kind: String,
      positions: List<AnnotationPosition>,
      selection: Selection,
      color: Triple<Int, Int, Int>?,
      ) {
    edit { annotateSelectionEdit(it, kind, positions, selection, color) }
      }

      /**
       * Decides what pressing [kind] on [positions] does and carries it out: the same mark again
       * removes it, another colour recolours it.
       *
       * [picked] is the colour the caller holds, or null to let [MarkupRepeat.colorInHand] choose.
       */
      internal fun pressOnMarkup(
      kind: String,
      positions: List<AnnotationPosition>,
      picked: Triple<Int, Int, Int>?,
      ): MarkupPress {
    // A caller that holds no colour gets whatever colourInHand picks for this kind; pressOnMarkup
    // uses that same colour to decide and to recolour.
    val color = MarkupRepeat.colorInHand(kind, picked)
    val decision =
        MarkupRepeat.decide(
            positions,
            MarkupRepeat.rgb(color),
            MarkupRepeat.marks(kind, shownHighlights),
        )
    // The notice is reset on every press, so a notice from an earlier press never outlives a
    // Create or Recolor.
    markupNotice =
        when (decision) {
            is MarkupRepeat.Decision.Remove -> MarkupNotice(kind)
            // A press that changed nothing still gets a notice.
            MarkupRepeat.Decision.AlreadyMarked -> MarkupNotice(null)
            is MarkupRepeat.Decision.Recolor,
            MarkupRepeat.Decision.Create,
            -> null
          }
    val edit =
        when (decision) {
          is MarkupRepeat.Decision.Remove -> {
            // The selection is dropped before the edit runs, so the screen never keeps pointing at
            // an id that is about to disappear.
            if (decision.ids.any { it == selectedAnnotationId }) selectedAnnotationId = null
            // A removed markup takes its attached note with it.
            val noteIds = decision.ids.mapNotNull { markupNote(it)?.id }
            // Close the folds of the removed markups and their notes.
            openNoteIds = openNoteIds - decision.ids.toSet() - noteIds.toSet()
            session.edit { it.removeMarkups(decision, noteIds) }
          }
          is MarkupRepeat.Decision.Recolor -> session.edit { it.recolorMarkups(decision, color) }
          MarkupRepeat.Decision.AlreadyMarked,
          MarkupRepeat.Decision.Create,
          -> null
        }
    // edit is null for AlreadyMarked and Create, because neither queues a session edit here.
    return MarkupPress(decision, edit)
      }

      /** Clears [notice] if it is still the one shown. */
      fun dismissMarkupNotice(notice: MarkupNotice) {
    // The check is by identity, so dismissing an older notice never clears a newer one built with
    // the same removedKind.
    if (markupNotice === notice) markupNotice = null
      }

      /** Turns a marker stroke on [pageIndex] into a mark on the text under it. */
      fun captureMarkerStroke(pageIndex: Int, points: FloatArray): Job? {
    // Without a loaded document, null is returned and markerOutcome is left as it was.
    if (document == null) return null
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) {
      markerOutcome = TextCaptureOutcome.NOT_ENTITLED
      return null
    }
    // No area to search under the stroke.
    val bounds = HighlightPen.searchRect(points)
    if (bounds == null) {
      markerOutcome = TextCaptureOutcome.NO_SELECTION
      return null
    }
    // The colour is read now, so a palette change while the capture runs does not affect this
    // stroke.
    val color = PALETTE[paletteIndex]
    return scope.launch { captureMarkerStroke(pageIndex, bounds, color) }
      }

      /** Deletes annotation [id] together with its attached note. */
      fun deleteAnnotation(id: String) {
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
    if (selectedAnnotationId == id) selectedAnnotationId = null
    val note = markupNote(id)
    // The fold is closed for the annotation and its note, if it has one, before the delete edit is
    // queued.
    openNoteIds = openNoteIds - id - listOfNotNull(note?.id)
    session.edit { it.deleteAnnotation(id, note) }
      }

      fun recolorAnnotation(id: String, index: Int) {
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
    session.edit { com.bradania.desktop.reader.recolorAnnotation(it, id, index) }
      }

      /** The armed tool; leaving the marker clears its last outcome. */
      var tool: Tool
    get() = armedTool
    private set(value) {
      armedTool = value
      // Clearing the outcome here covers every path away from the marker, including putToolAway.
      if (value != Tool.MARKER) markerOutcome = null
      if (value == Tool.PEN) TrialTryCard.noteInkTried()
    }

      fun putToolAway() {
    if (tool != Tool.SELECT) tool = Tool.SELECT
      }

      fun toggleTool(target: Tool) {
    // Pressing the armed tool again, or pressing SELECT, disarms the tool, and neither of these is
    // paywalled.
    if (tool == target || target == Tool.SELECT) {
      tool = Tool.SELECT
    } else {
      val gate = when (target) {
        // Ink tools sit behind their own gate; every other tool uses the annotate gate.
        Tool.PEN, Tool.ERASER -> Analytics.PaywallGate.INK
        else -> Analytics.PaywallGate.ANNOTATE
      }
      if (!Paywall.require(gate, freeSurface = freeSurface)) return
      // Arming a tool clears the selection and any sticky draft, so no earlier interaction carries
      // into the new tool.
      clearSelection()
      stickyDraft = null
      tool = target
      showAnnotations() // arming a tool makes the annotations visible
    }
      }

      val inkHidden: Boolean
    get() = HideOption.INK in hidden

    // Input modes of the reader canvas.
    enum class Tool {
        SELECT,
        STICKY,
        AREA,
        PEN,
        ERASER,
        MARKER
    }

    /** The highlights whose layer is not hidden. */
    val shownHighlights: List<StoredHighlight>
        get() = if (hidden.isEmpty()) annotations.highlights
        else annotations.highlights.filterNot { HideOption.of(it.kind) in hidden }

    /** Shows all layers again. */
    fun showAnnotations() {
        hidden = emptySet()
    }

    /** Shows all, or hides [kinds] when nothing is hidden yet. */
    fun toggleHidden(kinds: Set<HideOption>) {
        // This toggles: when anything is hidden, every layer is shown again and kinds is ignored.
        hidden = if (hidden.isEmpty()) kinds else emptySet()
        // Hiding the selected annotation's layer drops the selection.
        if (hidden.isNotEmpty()) {
            selectedAnnotation?.let { if (HideOption.of(it.kind) in hidden) clearSelection() }
            // With a layer hidden, drawing tools are turned off and SELECT is used.
            if (tool != Tool.SELECT) tool = Tool.SELECT
        }
    }

    /** The most recently opened note. */
    val openNoteId: String? get() = openNoteIds.lastOrNull()

    /** Places a sticky draft from the STICKY tool; the note itself is created on
     *  confirm. */
    fun placeStickyAt(pageIndex: Int, point: Offset) {
        if (tool != Tool.STICKY) return
        // A blocked paywall still resets the tool to SELECT, so the STICKY tool does not stay
        // armed.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) { tool = Tool.SELECT; return }
        stickyDraft = StickyDraft(pageIndex, point.x, point.y)
        tool = Tool.SELECT
    }

    /** Drops the draft without creating anything. */
    fun cancelStickyNote() { stickyDraft = null }

    /** Creates the sticky note from the draft. Returns the edit Job, or null when
     *  there is no draft, the text is blank or the paywall blocks it. */
    fun confirmStickyNote(text: String): kotlinx.coroutines.Job? {
        val draft = stickyDraft ?: return null
        // The draft is cleared before the blank and paywall checks, so any early return still
        // discards it.
        stickyDraft = null
        if (text.isBlank()) return null
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        // Creating a note counts as reader basics; the next hint is that a note can move.
        com.bradania.desktop.ui.help.HintCenter.featureUsed(
            com.bradania.mendeley.help.HintId.READER_BASICS,
        )
        com.bradania.desktop.ui.help.HintCenter.offer(
            com.bradania.mendeley.help.HintId.STICKY_MOVE,
        )
        return addStickyNote(draft.pageIndex, draft.x, draft.y, text)
    }

    private fun addStickyNote(pageIndex: Int, x: Float, y: Float, text: String): Job {
        // The position is a zero-size rectangle at the point, and its page number is one-based, so
        // pageIndex 0 becomes page 1.
        val position = AnnotationPosition(x.toDouble(), y.toDouble(), x.toDouble(), y.toDouble(), pageIndex + 1)
        return session.edit { addStickyNoteEdit(it, position, text, pageIndex, x, y) }
    }

    /** Opens a note panel. With [keepOthers] the note is added to the open panels,
     *  otherwise it replaces them. Opening also selects the note. */
    fun showNote(id: String?, keepOthers: Boolean = AppPrefs.stickyPanelMultiOpen) {
        // Analytics: only a genuinely new open (not a re-toggle) counts.
        if (id != null && id !in openNoteIds) {
            Analytics.featureUsed(Analytics.Feature.STICKY_PANEL_OPENED, surface = Analytics.Surface.PDF)
        }
        openNoteIds = when {
            id == null -> emptyList()
            // Removing then appending moves an already open id to the end, so it becomes
            // openNoteId without appearing twice.
            keepOthers -> openNoteIds - id + id
            else -> listOf(id)
        }
        if (id != null) selectAnnotation(id)
        // Close an editor that belongs to a different note.
        if (noteEdit?.first != id) noteEdit = null
    }

    /** Close one comment. */
    fun closeNote(id: String) {
        openNoteIds = openNoteIds - id
        if (noteEdit?.first == id) noteEdit = null
    }

    /** Closes the open panels, remembering the topmost one. Does nothing when
     *  several panels may be open at once. */
    fun dismissNote() {
        // With multi-open panels enabled, dismissing does nothing and leaves the panels open.
        if (AppPrefs.stickyPanelMultiOpen) return // multi-open closes its own panels
        openNoteId?.let { noteDismissed = it to System.currentTimeMillis() }
        showNote(null)
    }

    /** Toggle: re-clicking an open marker closes its panel; a freshly dismissed
     *  marker was already closed by dismissNote, so its re-click stays closed
     *  instead of reopening. */
    fun toggleNote(id: String) {
        val justDismissed = noteDismissed
            ?.let { it.first == id && System.currentTimeMillis() - it.second < 500 } ?: false
        noteDismissed = null
        // An open note closes on re-click; a note dismissed moments ago also stays closed, since
        // dismissNote already closed it and reopening would undo the user's click.
        if (id in openNoteIds) closeNote(id) else if (justDismissed) showNote(null) else showNote(id)
    }

    /** Open the note for inline editing pre-filled with its current text. Gated
     *  before the editor shows. */
    fun beginEditNote(id: String) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        val note = annotations.highlights.firstOrNull { it.id == id } ?: return
        noteEdit = id to note.text.orEmpty()
    }

    fun cancelNoteEdit() { noteEdit = null }

    /** Saves the inline edit. A blank text on a sticky note is ignored unless the
     *  note is linked to a markup; then the note is detached from it. Returns the
     *  edit Job (null when unchanged/blocked). */
    fun confirmNoteEdit(text: String): kotlinx.coroutines.Job? {
        val (id, original) = noteEdit ?: return null
        noteEdit = null
        // An unchanged text makes no edit and does not reach the paywall.
        if (text == original) return null
        val kind = annotations.highlights.firstOrNull { it.id == id }?.kind
        // A blank text on a sticky note linked to a markup detaches it from that markup instead of
        // saving an empty note.
        val detach = text.isBlank() && kind == "sticky_note" && noteMarkup(id) != null
        // A blank text on an unlinked sticky note is dropped, and noteEdit is already cleared.
        if (text.isBlank() && kind == "sticky_note" && !detach) return null
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        if (detach) {
            closeNote(id)
            return session.edit { it.clearMarkupNote(id) }
        }
        return session.edit { it.updateText(id, text) }
    }

    /** Moves a stored sticky, clamped to its page and gated like every annotation
     *  edit. It never selects the pin or opens its panel. */
    fun moveSticky(id: String, pageIndex: Int, point: Offset): kotlinx.coroutines.Job? {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        com.bradania.desktop.ui.help.HintCenter.featureUsed(
            com.bradania.mendeley.help.HintId.STICKY_MOVE,
        )
        // A page index with no known size makes no edit.
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        // The point is clamped into the page, so x = -5 on a 600-wide page becomes 0 and x = 700
        // becomes 600.
        val x = point.x.coerceIn(0f, size.width.toFloat())
        val y = point.y.coerceIn(0f, size.height.toFloat())
        return session.edit {
            it.moveSticky(id, pageIndex + 1, x.toDouble(), y.toDouble())
        }
    }

    /** The linked note for a markup (markup→note arrow), or null. */
    fun markupNote(markupId: String): StoredHighlight? =
        MarkupNotes.noteFor(markupId, annotations.highlights)

    /** The markup's own `comment` plus any linked note's text, joined by a line
     *  break, or null when neither has text. */
    fun markupNoteText(markupId: String): String? {
        val own = annotations.highlights.firstOrNull { it.id == markupId }
            ?.comment?.takeIf { it.isNotBlank() }
        val linked = markupNote(markupId)?.text?.takeIf { it.isNotBlank() }
        // Returns null when neither text is present; with both, the markup's own comment comes
        // first.
        return listOfNotNull(own, linked).joinToString("\n").ifEmpty { null }
    }

    /** Reverse: the markup a note couples to (note→markup arrow), or null. */
    fun noteMarkup(noteId: String): StoredHighlight? =
        MarkupNotes.markupFor(noteId, annotations.highlights)

    /** Opens the linked note for a markup. A markup without a note gets a sticky
     *  draft anchored at it instead: gated first, then the tool switches to SELECT
     *  and the open panels close. */
    fun openMarkupNote(markupId: String) {
        // A markup that already has a note only opens that note, with no paywall check.
        markupNote(markupId)?.let { showNote(it.id); return }
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        val anchor = MarkupNotes.anchor(
            annotations.highlights.filter { it.id == markupId },
        ) ?: return
        tool = Tool.SELECT
        // The open panels close so the new draft is not shown next to another note.
        showNote(null)
        stickyDraft = StickyDraft(
            pageIndex = anchor.first,
            x = anchor.second.x,
            y = anchor.second.y,
            markupId = markupId,
        )
    }

    /** Writes the note text of a markup: updates, deletes or creates its sticky note. */
    fun writeMarkupNote(markupId: String, text: String): Job? {
        val write = MarkupNotes.write(markupId, text, annotations.highlights)
        if (write == MarkupNotes.Write.Unchanged) return null
        // The paywall is checked only after the write turns out to be a real change, so an
        // unchanged note never raises the paywall.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return when (write) {
            is MarkupNotes.Write.Update -> session.edit { doc -> doc.updateMarkupNote(write, text) }
            is MarkupNotes.Write.Delete -> {
                // The note is closed before the edit that deletes it, so an open editor never
                // points at a note that is gone.
                closeNote(write.noteId)
                session.edit { doc -> doc.deleteMarkupNote(write) }
            }
            is MarkupNotes.Write.Create -> addStickyNote(write.pageIndex, write.at.x, write.at.y, text)
            // Unreachable after the early return above; listed because the when must cover every
            // Write case.
            MarkupNotes.Write.Unchanged -> null
        }
    }

    /** Adds an area highlight spanning the two corner points [a] and [b] on the page. */
    fun createAreaHighlight(pageIndex: Int, a: Offset, b: Offset): Job? {
        // The tool goes back to SELECT even when the paywall or the size check rejects the area.
        tool = Tool.SELECT
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val left = min(a.x, b.x)
        val right = max(a.x, b.x)
        val bottom = min(a.y, b.y)
        val top = max(a.y, b.y)
        // Areas narrower or lower than 2 units are ignored.
        if (right - left < 2f || top - bottom < 2f) return null
        // RectF takes (left, top, right, bottom), so the larger y goes second; with a=(10,40) and
        // b=(30,5) the rect is RectF(10, 40, 30, 5).
        val rect = RectF(left, top, right, bottom)
        val color = PALETTE[paletteIndex]
        return session.edit { doc -> com.bradania.desktop.reader.createAreaHighlight(doc, rect, pageIndex, color) }
    }

    val canUndo: Boolean get() = session.canUndo

    val canRedo: Boolean get() = session.canRedo

    /** Undo/redo the last session edit; clears the selection first. */
    fun undo(): Job? {
        // Undo and redo are also paywalled, and the selection is cleared only when the step will
        // actually run.
        if (!session.canUndo || !Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        clearSelection()
        return session.undo()
    }

    fun redo(): Job? {
        if (!session.canRedo || !Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        clearSelection()
        return session.redo()
    }

    /** Version history rows of the session's annotations. */
    fun getHistory(): List<AnnotationDocModel.HistoryRow> = session.annotations.history

    /** Restores an earlier history entry as a session edit. */
    fun restoreFromHistory(entryId: String): Job? {
        // Restore has its own paywall gate, separate from ANNOTATE.
        if (!Paywall.require(Analytics.PaywallGate.HISTORY_RESTORE, freeSurface = freeSurface)) {
            return null
        }
        Analytics.featureUsed(Analytics.Feature.HISTORY_RESTORE, surface = Analytics.Surface.PDF)
        return session.edit { doc -> doc.restoreFromHistory(entryId) }
    }

    /** Resolves a sync conflict, keeping the local or the remote side. */
    fun resolveConflict(id: String, keepLocal: Boolean): Job? {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        HintCenter.featureUsed(HintId.SYNC_CONFLICT)
        // Any earlier failure is cleared up front so a new attempt starts without the old problem
        // showing.
        conflictProblem = false
        // Resolving runs in the scope; the returned Job lets callers wait for it, and the flag is
        // set only once the result is in.
        return scope.launch {
            val resolved = session.resolveConflict(id, keepLocal)
            when {
                !resolved -> conflictProblem = true
                // A resolved conflict drops the selection if it was on that annotation, so the
                // selection never holds the resolved id.
                selectedAnnotationId == id -> selectedAnnotationId = null
            }
        }
    }

    fun dismissConflictProblem() {
        conflictProblem = false
    }

    /** The 0-based pages bookmarked in the session. */
    val bookmarks: Set<Int> get() = session.bookmarks

    /** Toggles a bookmark; [pageIndex] defaults to the current page and is clamped to the document. */
    fun toggleBookmark(pageIndex: Int = currentPage): Job? {
        // With no pages there is nothing to clamp to, since coerceIn(0, -1) would throw.
        if (pageCount == 0) return null
        val target = pageIndex.coerceIn(0, pageCount - 1)
        // Only adding a bookmark is counted; removing one is not reported.
        if (target !in bookmarks) {
            Analytics.featureUsed(Analytics.Feature.BOOKMARK_ADDED, surface = Analytics.Surface.PDF)
        }
        return session.toggleBookmark(target)
    }

    fun loadOutline() {
        val doc = document ?: return
        // This returns early when an outline already exists or a load is running, so repeated
        // calls start only one job.
        if (outline != null || outlineJob?.isActive == true) return
        outlineJob = scope.launch {
            val real = runCatching { doc.outline() }.getOrDefault(emptyList())
            if (real.isNotEmpty()) {
                outline = real.map { OutlineRow(it.title, it.pageIndex, it.depth) }
                return@launch
            }
            // The PDF ships no bookmarks: derive the outline from the reading
            // structure's headings once it exists.
            while (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
                delay(100)
            }
            val fallback = readingItems
                .filter { it.type == "heading" && !it.text.isNullOrBlank() }
                .map { OutlineRow(it.text!!.trim(), (it.sourcePage - 1).coerceAtLeast(0), (it.level - 1).coerceAtLeast(0)) }
            // The estimated flag is set before the rows, so anyone reacting to the new outline
            // already sees it.
            outlineEstimated = fallback.isNotEmpty()
            outline = fallback
        }
    }

    /** A rendered thumbnail of [pageIndex] at [widthPx] wide — served from the thumb cache. */
    suspend fun thumbnail(pageIndex: Int, widthPx: Int): ImageBitmap? {
        // The cache holds one bitmap per page. A different width renders again and replaces the
        // entry.
        synchronized(thumbnails) { thumbnails[pageIndex] }
            ?.takeIf { it.width == widthPx }
            ?.let { return it }
        val doc = document ?: return null
        // A failed render returns null and leaves the cache as it was.
        val rendered = runCatching { doc.renderThumbnail(pageIndex, widthPx) }.getOrNull() ?: return null
        synchronized(thumbnails) { thumbnails[pageIndex] = rendered }
        return rendered
    }

    fun sync(auto: Boolean = false) {
        session.sync(auto = auto)
    }

    /** Whether the split panel is actually shown — reading mode, split on, room enabled, and a document. */
    val readingSplitShown: Boolean get() = mode == Mode.READING && readingSplit && readingSplitRoom && document != null

    /** Toggle the split panel, entering reading mode first when in PDF mode; needs a document and room. Returns whether it acted. */
    fun toggleReadingSplit(): Boolean {
        if (document == null || !readingSplitRoom) return false
        if (mode == Mode.PDF) {
            toggleMode()
            // The paywall check in toggleMode can leave the mode unchanged; the call still counts
            // as handled, so the split is not turned on and nothing is persisted.
            if (mode != Mode.READING) return true
            readingSplit = true
            AppPrefs.updateReadingSplitPdf(true)
            // Entering reading mode with the split on puts the keyboard on the PDF side, which is
            // where the user was before the toggle.
            splitSide = SplitSide.PDF
            return true
        }
        readingSplit = !readingSplit
        AppPrefs.updateReadingSplitPdf(readingSplit)
        // Turning the split on moves the PDF to the page behind the topmost reading item, so both
        // panes start in step.
        if (readingSplit) readingTopPage()?.let { scrollTo(it) }
        return true
    }

    /** Once the split panel is hidden, reset find, tool, draft, note and selection and hand the keyboard back to the reading side. */
    fun readingSplitHidden() {
        if (mode != Mode.READING) return
        find.close()
        tool = Tool.SELECT
        stickyDraft = null
        showNote(null)
        clearSelection()
        splitSide = SplitSide.READING
        requestFocus()
    }

    fun readingTopPage(): Int? {
        val items = readingItems
        if (items.isEmpty() || pageCount == 0) return null
        val layout = readingListState.layoutInfo
        val start = layout.viewportStartOffset
        // The topmost item showing at least half of itself (or 96 px, for an
        // item taller than that).
        val top = layout.visibleItemsInfo.firstOrNull {
            // An item counts as on top once at least half of it, capped at 96 px, is in view. A
            // 400 px item needs 96 px showing; a 60 px item needs 30 px.
            it.index < items.size && it.offset + it.size - start >= minOf(it.size / 2, TOP_ITEM_MIN_VISIBLE_PX)
        } ?: layout.visibleItemsInfo.firstOrNull { it.index < items.size }
        val index = top?.index ?: readingListState.firstVisibleItemIndex.takeIf { it < items.size } ?: return null
        // sourcePage is 1-based and the result is a 0-based page clamped to the document. For
        // example, sourcePage 1 gives page 0.
        return (items[index].sourcePage - 1).coerceIn(0, pageCount - 1)
    }

    // PDF-follows-the-Reading-scroll. The initial position is skipped, and
    // bursty scroll events are coalesced to one PDF move per 250ms of settle.
    @OptIn(FlowPreview::class)
    suspend fun followReadingWithPdf() {
        snapshotFlow { readingTopPage() }
            .filterNotNull()
            .distinctUntilChanged()
            .drop(1)
            .debounce(READING_FOLLOW_DEBOUNCE_MILLIS)
            .collect { page -> scrollTo(page) }
    }

    /** Whether the paper is open on the free surface; passed to the reading-mode paywall check. */
    val freeSurface: Boolean get() = Paywall.isFreeSurface(paper)

    fun toggleMode() {
        figureHover.dismiss()
        if (mode == Mode.READING) {
            mode = Mode.PDF
        } else {
            if (!Paywall.requirePaidSurface(Analytics.PaywallGate.READING_MODE, freeSurface = freeSurface)) return
            HintCenter.featureUsed(HintId.READING_MODE)
            mode = Mode.READING
            sessionModes += "reading"
            if (!paper.isLocal && !paper.isCompanion) FirstStepsChecklist.noteReadingDone()
            // Opening the Reading workspace dismisses find.
            find.close()
            tool = Tool.SELECT
            // The structure reloads only from Idle or Failed, so a load that is running or
            // finished is not started again.
            if (readingStatus == ReadingStatus.Idle || readingStatus == ReadingStatus.Failed) loadStructure()
            noteLayoutFingerprint()
        }
    }

    /**
     * Run the reading-structure pass for the current document: markdown AST,
     * render-ready items and the source index. Skipped while a pass is running
     * or once the structure is ready.
     */
    private fun loadStructure() {
        val doc = document ?: return
        // A pass already in flight wins, so repeated calls while loading never start a second
        // pass.
        if (structureJob?.isActive == true) return
        // Once Ready, the structure is never reloaded by this method; only a status other than
        // Ready lets it run again.
        if (readingStatus == ReadingStatus.Ready) return
        readingStatus = ReadingStatus.Loading
        structureJob =
            scope.launch {
                try {
                    // The AST JSON arrives through the sink during the background pass and is
                    // published only after the pass returns, together with the other results.
                    val astJson = Ref.ObjectRef<String>()
                    val (items, sources, figures) =
                        withContext(BackgroundWork.context) {
                            com.bradania.desktop.reader.loadStructure(doc, this@ReaderState, astJson)
                        }
                    readingSources = sources
                    readingItems = items
                    readingAstJson = astJson.element
                    mentions = figures.first
                    // An adopted stash that pins a figure counts as a pin, going through the same
                    // bookkeeping as a user pin.
                    if (figureSlot.adopt(figures.second)) figurePinned()
                    readingStatus = ReadingStatus.Ready
                    noteLayoutFingerprint()
                } catch (failure: CancellationException) {
                    // Cancelled mid-pass: rethrow without publishing a failure.
                    throw failure
                } catch (failure: Exception) {
                    Log.w("BradaniaReader", "structure failed: ${failure::class.simpleName}")
                    readingStatus = ReadingStatus.Failed
                    // The unavailability event is reported only when the user is actually in
                    // reading mode; a failure in PDF mode is only logged.
                    if (mode == Mode.READING) {
                        Analytics.readingModeUnavailable(
                            "ast",
                            UsageMeter.Band.pages(pageCount),
                            "pdfium",
                            "unknown",
                        )
                    }
                    // A failed pass still marks the figure slot loaded (with no figures)
                    // unless it already is.
                    if (!figureSlot.loaded) figureSlot.adopt(emptyList())
                }
                // Persisted anchors settle once the structure is ready.
                if (readingStatus == ReadingStatus.Ready) settleAnchors()
            }
    }

    private var fingerprintNoted = false

    /** Notes this paper's PDF-layout fingerprint once, when reading mode is ready. */
    private fun noteLayoutFingerprint() {
        if (fingerprintNoted || mode != Mode.READING || readingStatus != ReadingStatus.Ready) return
        val doc = document ?: return
        fingerprintNoted = true
        scope.launch(BackgroundWork.context) { noteLayoutFingerprint(doc, this@ReaderState, readingEnvelope) }
    }

    /**
     * An archive import for [documentId] reached the session: when it is this reader's paper, the
     * imported annotations settle their anchors now, and this returns once that is done.
     */
    private suspend fun reactToArchive(documentId: String) {
        if (documentId != paper.documentId) return
        settleAnchors(force = true)?.join()
    }

    /**
     * Settle persisted anchors for the current document once the structure is ready.
     * The captured [doc] gates stale completions so a slow pass cannot land on a
     * replaced or closed document. Returns the launched job, or null when there is
     * nothing to settle.
     */
    fun settleAnchors(force: Boolean = false): Job? {
        val doc = document ?: return null
        if (readingStatus != ReadingStatus.Ready) return null
        val job = scope.launch {
            // The identity check (===) on the captured document, together with the closed flag,
            // lets the session drop results for a document that was replaced or closed while
            // settling ran.
            session.settleAnchors(doc, isOpen = { document === doc && !closed }, force = force)
        }
        // Only the most recent job is kept; an earlier one is not cancelled here.
        anchorJob = job
        return job
    }

    /**
     * Render [region] (in points) of [pageIndex] at [pxPerPoint], or null when there
     * is no document or page, or the render yields nothing. Outside [shown], when given,
     * the crop is paper-white.
     */
    suspend fun renderRegion(pageIndex: Int, region: RectF, pxPerPoint: Float, shown: RectF? = null): ImageBitmap? {
        val doc = document ?: return null
        // getOrNull covers negative or out-of-range page indexes as well as sizes not yet loaded.
        val pageHeight = pageSizes.getOrNull(pageIndex)?.height?.toFloat() ?: return null
        return RegionRender.render(doc, pageIndex, region, pxPerPoint, pageHeight, shown = shown)
    }

    /**
     * Inline-math overlay mask for the char box [box] (in points) on [pageIndex],
     * rendered from the page at the scale bucket for [pxPerPoint]. Masks are cached
     * by page, box and bucket. Null when there is no document or page, or the render
     * yields nothing.
     */
    suspend fun inlineMathMask(pageIndex: Int, box: RectF, pxPerPoint: Float): ImageBitmap? {
        // The key uses the scale bucket rather than the raw pxPerPoint, so nearby zoom levels
        // share one cached mask.
        val scale = InlineMath.maskScaleBucket(pxPerPoint)
        val key = InlineMath.maskCacheKey(pageIndex, box.left, box.top, box.right, box.bottom, scale)
        // Cache hit first; document and page sizes are only read on a miss.
        synchronized(inlineMathMasks) {
            // The lock is held only for the lookup, not during rendering. Two concurrent misses on
            // the same key may both render; the later write replaces the earlier one.
            inlineMathMasks[key]
        }?.let { return it }
        val doc = document ?: return null
        val pageHeight = pageSizes.getOrNull(pageIndex)?.height?.toFloat() ?: return null
        val tile = RegionRender.render(doc, pageIndex, box, scale, pageHeight, 0f) ?: return null
        // Building the mask is CPU work, so it runs on the Default dispatcher instead of the
        // caller's context.
        val mask = withContext(Dispatchers.Default) { applyInlineMathMask(tile) }
        synchronized(inlineMathMasks) { inlineMathMasks[key] = mask }
        return mask
    }

    // --- Cross-paper figure slot ------------------------------

    /**
     * Whether the pane fits the current width; an unknown width reads as fitting.
     */
    val figureSlotOffered: Boolean get() = figureSlotPaneWidth?.let { FigureSlotLayout.fits(it) } ?: true

    /**
     * Whether the pane is shown: a figure is pinned, a document is open and there is
     * room beside the sidebar.
     */
    val figureSlotShown: Boolean
        get() = figureSlot.pinned != null &&
            document != null &&
            (figureSlotPaneWidth?.let { FigureSlotLayout.fits(FigureSlotLayout.room(it, sidebarVisible)) } ?: true)

    /**
     * Pin the figure for [captionId] in the slot. Returns whether it was pinned.
     */
    fun pinFigure(captionId: String): Boolean =
        if (figureSlot.pin(captionId)) {
            figurePinned()
            true
        } else {
            false
        }

    /**
     * Shared bookkeeping for every successful pin: counts it, reports the feature use,
     * and hides the sidebar when the pane would not fit beside it.
     */
    private fun figurePinned() {
        sessionFigurePins += 1
        UsageMeter.figurePinned()
        HintCenter.featureUsed(HintId.FIGURE_PANEL)
        HintCenter.featureUsed(HintId.READING_MODE_FIGURES)
        // With an unknown pane width the sidebar is left as it is.
        figureSlotPaneWidth?.let { width ->
            if (sidebarVisible && !FigureSlotLayout.fits(FigureSlotLayout.room(width, true))) {
                sidebarVisible = false
            }
        }
    }

    /**
     * Toggle the figure slot: a pending open is cancelled, a pinned figure is
     * unpinned, and otherwise the slot opens near the current page (the reading
     * view's top page in reading mode), or reports that there is no room.
     */
    fun toggleFigureSlot() {
        if (document == null) return
        when {
            // Order matters: a pending open is cancelled before any pinned figure is considered,
            // and a pinned figure is unpinned before the room check, so the toggle can always
            // close.
            figureSlot.pendingPage != null -> figureSlot.cancelPending()
            figureSlot.pinnedId != null -> figureSlot.unpin()
            !figureSlotOffered -> figureSlot.notice = FigureSlot.Notice.NO_ROOM
            else -> {
                // In reading mode the reading view's top page is the hint; if that is null, the
                // PDF current page is used.
                val hintPage = if (mode == Mode.READING) readingTopPage() else null
                // openNear may return null, so only an explicit true counts as a pin.
                if (figureSlot.openNear(hintPage ?: currentPage) == true) {
                    figurePinned()
                    Analytics.featureUsed(
                        Analytics.Feature.FIGURE_SLOT_OPENED,
                        surface = if (mode == Mode.READING) Analytics.Surface.READING else Analytics.Surface.PDF,
                    )
                }
            }
        }
    }

    /**
     * Null when no id is set or the slot does not hold that id.
     */
    val contextFigure: SlotFigure?
        get() = contextFigureId?.let(figureSlot::figure)

    // MARK: figure jumps

    /** Jumps to a figure.  In Reading mode with a ready reading list, scrolls the
     *  list to the figure's or table's item; otherwise brings up the PDF view when
     *  needed and scrolls to the figure's page.  `onPages` forces the PDF path. */
    fun jumpToFigure(figure: SlotFigure, onPages: Boolean = false) {
        // With no open document there is nothing to scroll, in either view.
        document ?: return
        if (!onPages && mode == Mode.READING && readingStatus == ReadingStatus.Ready) {
            val specIndex = readingItems.indexOfFirst {
                (it.type == "figure" || it.type == "table") &&
                        (it.captionBlockId ?: it.sourceBlockId) == figure.id
            }
            if (specIndex >= 0) {
                noteJumpOrigin(true, JumpKind.FIGURE)
                // Returning here keeps the PDF fallback below from also running.
                readingListState.requestScrollToItem(specIndex); return
            }
            // No item for this figure: fall back to the first item on the figure's
            // page or later; with none, fall through to the PDF view below.
            val anchor = readingItems.indexOfFirst { it.sourcePage!! >= figure.pageIndex + 1 }
            if (anchor >= 0) {
                noteJumpOrigin(true, JumpKind.FIGURE)
                readingListState.requestScrollToItem(anchor); return
            }
        }
        // Show the PDF view unless the split already shows it.
        if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
        noteJumpOrigin(false, JumpKind.FIGURE)
        scrollTo(figure.pageIndex, figure.top)
    }

    /** Jumps to a mention's target: the slot figure for its caption when there is
     *  one, else the target page at the target region. */
    fun jumpToMention(mention: FigureMention) {
        val target = figureSlot.figure(mention.captionId)
        if (target != null) {
            // onPages forces the PDF path, so a mention jump never scrolls the reading list, even
            // in Reading mode.
            jumpToFigure(target, onPages = true)
        } else {
            noteJumpOrigin(false, JumpKind.FIGURE)
            // maxOf picks the larger y whichever way the rect's top and bottom are ordered.
            scrollTo(mention.targetPage, maxOf(mention.targetRegion.top, mention.targetRegion.bottom))
        }
    }

    // MARK: pinnable figures

    /** The figure id a figure or table item can pin, or null when the item is
     *  neither, the figure slot is not offered, or the slot lacks the id. */
    fun pinnableFigureId(item: ReadingItem): String? {
        // The caption id comes first and the source block id is the fallback. This matches the
        // lookup in jumpToFigure, so a pinned id and a jump target agree.
        val id = item.captionBlockId ?: item.sourceBlockId
        return if ((item.type == "figure" || item.type == "table") &&
            figureSlotOffered && figureSlot.contains(id)) id else null
    }

    // MARK: figure lookups

    /** The figure at a page point: through a mention rect on that page when one
     *  contains the point, else a figure on the page whose region or caption area
     *  contains it.  Null when there is none. */
    fun figureAt(pageIndex: Int, point: Offset): SlotFigure? {
        // A mention rect on the page wins over figure regions. If the mention's caption is not in
        // the slot, the search goes on to the region and caption areas below.
        mentions[pageIndex]?.firstOrNull { it.rect.containsPagePoint(point) }
            ?.let { mention -> figureSlot.figure(mention.captionId)?.let { return it } }
        return figureSlot.figures.firstOrNull { figure ->
            figure.pageIndex == pageIndex && (
                figure.region?.containsPagePoint(point) == true ||
                figure.captionArea?.containsPagePoint(point) == true)
        }
    }

    /** Renders a figure's region at about 1400 px across (scale kept within 1..8
     *  per point), or the page thumbnail when the figure has no region. */
    suspend fun renderFigure(figure: SlotFigure, density: Float): ImageBitmap? {
        val region = figure.region
            ?: return document?.renderThumbnail(figure.pageIndex, (FIGURE_RENDER_WIDTH_DP * density).toInt())
        // Aim for about 1400 px across the region. A 350 pt wide region gives 4, a 100 pt one
        // gives 14 and is held to 8, and a 2000 pt one gives 0.7 and is raised to 1. A zero-width
        // region divides by 1 instead of 0.
        val scale = (FIGURE_RENDER_WIDTH_DP / abs(region.right - region.left).coerceAtLeast(1f)).coerceIn(1f, FIGURE_MAX_SCALE)
        return renderRegion(figure.pageIndex, region, scale * density)
    }

    // MARK: navigation

    private fun onSearchHit(hit: OpenPdfDocument.SearchHit) {
        // Scroll to the largest y among the hit's rects, at the left of the first rect.
        scrollTo(hit.pageIndex, hit.rects.maxOfOrNull { maxOf(it.top, it.bottom) },
            hit.rects.firstOrNull()?.left)
    }

    private fun onNote(note: StoredHighlight) {
        // A note with no page rects passes a null y, so only the page is targeted.
        scrollTo(note.pageIndex, note.pageRects.firstOrNull()?.let { maxOf(it.top, it.bottom) })
        showNote(note.id, false)
    }

    private fun onInkHit(hit: InkPageIndex.Hit) {
        scrollTo(hit.displayPage, inkFrames(hit).maxOfOrNull { maxOf(it.top, it.bottom) })
    }

    /** Where the reader was before a jump: `reading` records which view the jump
     *  left from, `itemIndex`/`scrollOffset` the scroll spot, `kind` the jump kind. */
    data class JumpOrigin(val reading: Boolean, val itemIndex: Int, val scrollOffset: Int,
                          val kind: JumpKind = JumpKind.REFERENCE)

    /** A markup notice, with the kind of the removed markup when there is one. */
    class MarkupNotice(val removedKind: String?)

    /** What a markup press resolved to, with the edit job it started, if any. */
    class MarkupPress(val decision: MarkupRepeat.Decision, val edit: Job?)

    /** A table-of-contents row at a given depth. */
    data class OutlineRow(val title: String, val pageIndex: Int, val depth: Int)

    sealed class ReadingStatus {
        object Idle : ReadingStatus()

        object Loading : ReadingStatus()

        object Ready : ReadingStatus()

        object Failed : ReadingStatus()
    }

    data class Selection(
        val pageIndex: Int,
        val range: IntRange,
        val text: String,
        val rects: List<RectF>,
    )

    /**
     * markupId defaults to null, so a draft can be built from a page and point alone.
     */
    data class StickyDraft(val pageIndex: Int, val x: Float, val y: Float, val markupId: String? = null)

    data class ShownTarget(val pageIndex: Int, val rects: List<RectF>, val lit: Boolean = true)

    /**
     * Data class equality compares every field, so the serial keeps two requests for the same page
     * and position from being equal and lets a repeated scroll count as a new value.
     */
    data class ScrollRequest(
        val pageIndex: Int,
        val pageY: Float?,
        val serial: Long,
        val pageX: Float? = null,
        val keepIfVisible: Boolean = false,
    )

    /**
     * The serial keeps otherwise identical reveals apart under data class equality, as with
     * ScrollRequest.
     */
    data class ReadingReveal(
        val blockId: String?,
        val page: Int,
        val range: IntRange?,
        val annotationId: String?,
        val serial: Long,
    )

    sealed class SyncStatus {
        object Idle : SyncStatus()

        object Running : SyncStatus()

        /**
         * Done still carries the number of push failures, so a finished sync can report some
         * failed pushes.
         */
        data class Done(val pushFailures: Int) : SyncStatus()

        data class Failed(val reason: Analytics.FailureReason) : SyncStatus()

        // Sync is paused until the given failure condition clears.
        data class Waiting(val kind: SyncFailureKind) : SyncStatus()

        object Locked : SyncStatus()
    }
}

/** Number of on/off steps in the landing blink. */
private const val BLINK_PRESSES = 6

/** Duration of each blink step. */
private const val BLINK_HALF_CYCLE_MS = 160L
