package com.bradania.desktop.reader

import android.content.Context
import android.graphics.RectF
import android.util.Log
import android.util.LruCache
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
import androidx.compose.ui.unit.Dp
import com.bradania.desktop.ai.DesktopPaperCards
import com.bradania.desktop.auth.browse
import com.bradania.desktop.ai.paperCardMaker
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.cite.ReferenceListEntry
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.companion.ThemeMarginStampsOnOpen
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.export.HandOffJobs
import com.bradania.desktop.ocr.OcrSelection
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.similar.SimilarPanel
import com.bradania.desktop.similar.SimilarQuery
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardMaker
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.mendeley.annotations.AnchorDocument
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.zotero.annotations.HighlightFamily
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ink.NoteStroke
import com.bradania.zotero.ink.StoredStroke
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.PaywallGate
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.pdf.MarginStamps
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageRenderCache
import com.bradania.mendeley.pdf.PdfPasswordException
import com.bradania.mendeley.pdf.PdfViewport
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.pdf.ocr.OcrFigureCaptions
import com.bradania.zotero.reader.AnnotationHideToggle
import com.bradania.zotero.reader.AreaHighlightEdit
import com.bradania.zotero.reader.HighlightPen
import com.bradania.zotero.reader.HighlightPenStroke
import com.bradania.zotero.reader.InkOpenRequest
import com.bradania.mendeley.reader.MarkupRepeat
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.reader.PdfiumTextUnderStroke
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.reader.ReadingModeOpenRequest
import com.bradania.zotero.reader.StructureLookup
import com.bradania.zotero.reader.StructureRequest
import com.bradania.zotero.reader.StructureResponse
import com.bradania.zotero.reader.StructureRow
import com.bradania.zotero.reader.StructureSection
import com.bradania.zotero.reader.TextCaptureOutcome
import com.bradania.zotero.reader.TextUnderStroke
import com.bradania.zotero.reader.okHttpStructureFetch
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.ReadingRefusal
import com.bradania.zotero.reading.SourceBlock
import com.bradania.zotero.reading.StructureMention
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideContext
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.mendeley.text.CjkText
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlin.Triple
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import com.bradania.mendeley.reading.InlineMath

/**
 * The reader screen's state holder.
 */
class ReaderState(
    internal val paper: OpenPaper,
    internal val scope: CoroutineScope,
    private val structureFetch: suspend (StructureRequest) -> StructureResponse = okHttpStructureFetch,
    private val openStructurePage: (String) -> Unit = { browse(it) },
    private val context: Context = DesktopPlatform.context,
) {
    /**
     * Opened eagerly with the holder, so every later field, including the structure section, can
     * rely on a live session.
     */
    internal val session: PaperSession = PaperSessions.acquire(paper)

    /**
     * Session-level reading metrics, reported once when the reader closes.
     */
    private val sessionStartedAt = System.currentTimeMillis()

    // Modes seen this session; it starts with "pdf" because every session opens in PDF mode.
    private val sessionModes = mutableSetOf("pdf")

    /** Searches in this session, reported in the session end event. */
    private var sessionSearches = 0

    /** Figure pins in this session, reported in the session end event. */
    private var sessionFigurePins = 0

    /** The tally the session's reading report is built from. */
    private val sessionTally = ReadingTally()

    /**
     * Keeps the open event from being reported more than once per session.
     */
    private var openReported = false

    /** The export hand-off jobs. */
    internal val handOff = HandOffJobs(scope)

    // Document, page-size and cache state.
    internal var document by mutableStateOf<OpenPdfDocument?>(null)

    /**
     * Empty until the document opens; page lookups have nothing to size before then.
     */
    internal var pageSizes by mutableStateOf<List<Size>>(emptyList())

    /**
     * These flags are set only inside ReaderState and are read by the UI to pick the open,
     * password or unlock view.
     */
    var openFailed by mutableStateOf(false); private set

    /** Whether the opened paper is an encrypted PDF that still wants a password. */
    var passwordRequired by mutableStateOf(false)
        private set

    /**
     * Set when a supplied password was rejected, so the prompt can say so instead of asking
     * afresh.
     */
    private var passwordWrong by mutableStateOf(false)

    /**
     * True while an unlock attempt runs, to keep a second attempt from starting over it.
     */
    private var unlocking by mutableStateOf(false)

    /** The file's page labels — NONE by default. */
    var pageLabels by mutableStateOf(PageLabels.NONE)
        private set

    // The tile cache, when there is one.
    internal var cache by mutableStateOf<PageRenderCache?>(null)

    // View state: the zoom, the reading mode, panning, and the text selection.
    internal var zoom by mutableStateOf<Float?>(null)

    /** The zoom that fits the pane, as the page list last laid it out; what a null [zoom] shows. */
    internal var fitZoom: Float? = null

    var mode by mutableStateOf(Mode.PDF)
        private set

    /**
     * Lists pages for the scrolling reading mode.
     */
    internal val listState = LazyListState()

    /**
     * Tracks the cross-axis scroll, separate from the page list.
     */
    internal val crossState = ScrollState(0)

    var selection by mutableStateOf<Selection?>(null)
        private set

    var selectedAnnotationId by mutableStateOf<String?>(null)
        internal set

    /**
     * Indexes into the palette; zero picks the first highlight family.
     */
    internal var paletteIndex by mutableIntStateOf(0)

    // State of the Reading view.
    var readingStatus by mutableStateOf<ReadingStatus>(ReadingStatus.Idle)
        private set

    var readingItems by mutableStateOf<List<ReadingItem>>(emptyList())
        private set

    /**
     * Plain fields, not observed state: changing them alone does not redraw the panel.
     */
    private var readingAnchors: AnchorDocument? = null

    var readingEnvelope: String? = null; private set

    var readingSources by mutableStateOf<Map<String, SourceBlock>>(emptyMap())
        private set

    var readingNoteIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /** The reading list's own scroll state. */
    internal val readingListState = LazyListState()

    // ── Images-in-text: figure mentions + hover preview ──
    var mentions by mutableStateOf<Map<Int, List<FigureMention>>>(emptyMap()); private set

    /**
     * Built from the mentions list as it stands at construction, which is empty; later
     * reassignments of mentions are not passed on here.
     */
    internal val citations = PaperCitations()

    /** The citation the pointer is sitting on. */
    internal val citationHover = CitationHoverState(scope)

    internal val figureSlot = FigureSlot { ocr.recognizing }

    /** The figure the pointer is sitting on. */
    internal val figureHover = FigureHoverState(scope)

    /** The pen tools' right-click undo/redo menu. */
    internal val inkMenu = InkContextMenu()

    /** The in-flight reading structure build; structureStampPages waits for it. */
    private var structureJob: Job? = null

    /** Reports a translation run once. */
    internal val translationRan = Analytics.TranslationRanOnce()

    private var translationEngine by mutableStateOf<ReaderTranslationPaint?>(null)

    /** Whose rows are painted on screen. */
    internal var translationPaintSource by mutableStateOf<ReaderTranslationPaint?>(null)

    /** Translation of the current text selection. */
    val selectionTranslation = SelectionTranslation(scope)

    // Only offered when the edition has the reading guide and its store exists.
    internal val readingGuide: ReadingGuideSession? =
        if (BradaniaEdition.current.offersReadingGuide && ReadingGuideStore.shared != null) {
            ReadingGuideSession(
                scope,
                remindsByReadingPlan = BradaniaEdition.current.remindsByReadingPlan,
                persistent = false,
            )
        } else {
            null
        }

    internal val guideFind = ReadingGuideFind()

    /** The running selection job. */
    private var selectionJob: kotlinx.coroutines.Job? = null

    /**
     * Set by [close]. Guards against re-entry and stops late page callbacks from recording.
     */
    var closed = false

    // The page currently shown; -1 until known.
    internal var currentPage by mutableIntStateOf(-1)

    // The current page flow.
    internal var pageFlow: PageFlow? = null

    /** The page the canvas is asked to put in view; [scrollLanded] answers once it lands. */
    var scrollRequest: ScrollRequest? by mutableStateOf(null)
        private set

    /**
     * Stamp bumped on every [scrollTo], so a repeated request with identical arguments
     * still fires.
     */
    private var scrollSerial = 0L

    /** The serial of the scroll request that last landed. */
    var scrollLanded: Long by mutableLongStateOf(0L)
        private set

    /** Whether the sidebar is shown. */
    private var sidebarShown: Boolean by mutableStateOf(false)

    /** The tab the sidebar shows, kept across open/close so reopening returns to it. */
    private var sidebarTabShown: SidebarTab by mutableStateOf(SidebarTab.OUTLINE)

    /**
     * Starts showing every annotation.
     */
    internal var annotationFilter by mutableStateOf(AnnotationFilter())

    /** Bumped to ask the reader to move focus back to the viewport. */
    var focusRequests by mutableLongStateOf(0L)
        private set

    // The OCR callback reruns the find session and refreshes figures once recognition completes,
    // so hits and figure slots pick up the newly recognized text layer. The password is read
    // lazily from the session, so an unlock that happens later is still seen.
    internal val ocr: PaperOcr = PaperOcr(paper, scope, { session.pdfPassword }) {
        find.rerun()
        refreshFiguresAfterRecognition()
    }

    /** The active find session. */
    val find: FindModel = FindModel(
        scope,
        { document },
        { pageCount },
        { currentPage },
        { scrollToSearchHit(it) },
        { annotations.highlights },
        { scrollToFoundNote(it) },
        { AppPrefs.findStickyOnly },
        { inkSearch() },
        { scrollToInkHit(it) },
        { ocr.layer() },
        { ocr.status },
        ::restoreReaderFocus,
    )

    /**
     * Restore finished (or nothing to restore). Gates dwell accrual and close-time write-back.
     */
    var positionSettled by mutableStateOf(false)
        private set

    /** Whether the current page is recorded as the paper's reading position. */
    private var recordsPosition = true

    /** Pending delayed visit credit for the last shown page. */
    private var dwellJob: Job? = null

    /**
     * Where the reader stood before their first jump.
     */
    var jumpOrigin by mutableStateOf<JumpOrigin?>(null)
        private set

    /**
     * The last target a jump revealed.
     */
    var shownTarget by mutableStateOf<ShownTarget?>(null)
        private set

    /**
     * Kept so a newer shown reference can cancel the pending clear of the previous one.
     */
    private var shownTargetJob: kotlinx.coroutines.Job? = null

    var readingReveal by mutableStateOf<ReadingReveal?>(null)
        private set

    /** Page and character index where the last plain press on text landed. */
    internal var anchor: Pair<Int, Int>? = null

    /** The selection anchor on an OCR page: page and caret. */
    internal var ocrAnchor: Pair<Int, OcrSelection.Caret>? = null

    // Created lazily on first use. The surface lambda reads the mode each time it is called, so an
    // event is tagged with the mode current when it fires, not the mode at creation.
    private val paperCardMaker: Lazy<PaperCardMaker> = lazy {
        paperCardMaker { if (mode == Mode.READING) Analytics.Surface.READING else Analytics.Surface.PDF }
    }

    /** Similar papers. */
    internal var similar by mutableStateOf<SimilarPanel?>(null)
        private set

    /**
     * Distinguishes a failed lookup from an empty result, both of which leave the list empty.
     */
    private var similarFailed by mutableStateOf(false)

    internal var noteBeside by mutableStateOf<File?>(null)

    var noteSent by mutableStateOf<NoteDocument.Appended?>(null)
        private set

    var markupNotice by mutableStateOf<MarkupNotice?>(null)
        private set

    /** The text under marker strokes: the PDF text, else the OCR layer. Made lazily and kept. */
    private val textUnderStroke: TextUnderStroke by lazy {
        // The document is read on every capture, so a document that opens later is still seen.
        PdfiumTextUnderStroke({ document }, ocr.textUnderStroke)
    }

    /** The tool the next drag draws. Null when browsing. */
    private var armedTool by mutableStateOf(Tool.SELECT)

    /**
     * What the last marker stroke produced — a stroke that captures nothing
     * says why. `null` until a stroke has been captured, and cleared whenever
     * another tool is armed. Written by [captureMarkerStroke]; cleared by the
     * tool setter.
     */
    var markerOutcome by mutableStateOf<TextCaptureOutcome?>(null)
        internal set

    // --- hidden-layer state ---

    /** The annotation kinds hidden right now. */
    var hidden by mutableStateOf<Set<HideOption>>(emptySet())
        private set

    /**
     * The highlights the last landing started from, paired with what landed.
     * Built by [landGlyphAddresses].
     */
    private var landedHighlights by mutableStateOf<Pair<List<StoredHighlight>, List<StoredHighlight>>?>(null)

    /** A sticky note placed on the page and waiting for its text. */
    var stickyDraft by mutableStateOf<StickyDraft?>(null)
        private set

    var openNoteIds by mutableStateOf<List<String>>(emptyList())
        private set

    /** The note being edited: its id and its text before the edit. */
    var noteEdit by mutableStateOf<Pair<String, String>?>(null)
        private set

    var stickiesOpeningToWrite by mutableStateOf<Set<String>>(emptySet())
        internal set

    /**
     * Not observed state, so changing it triggers no recomposition.
     */
    private var noteDismissed: Pair<String, Long>? = null

    // ---- Free text -------------------------------------------------------

    var freeTextDraft: FreeTextDraft? by mutableStateOf(null)
        private set

    // ---- Sync conflict ------------------------------------------------------

    var conflictProblem: Boolean by mutableStateOf(false)
        private set

    // ---- Outline ------------------------------------------------------------

    var outline: List<OutlineRow>? by mutableStateOf(null)
        private set

    var outlineEstimated: Boolean by mutableStateOf(false)
        private set

    /**
     * Kept so a newer outline pass can cancel the one still running.
     */
    private var outlineJob: Job? = null

    /** Rendered page thumbnails, bounded to [THUMBNAIL_CACHE] entries. */
    private val thumbnails = object : LruCache<Int, ImageBitmap>(THUMBNAIL_CACHE) {}

    // Seeded from the stored preference when the reader opens; later changes to the preference do
    // not reach this instance.
    var readingSplit by mutableStateOf(AppPrefs.readingSplitPdf)
        private set

    /** Whether the split still has a column for the PDF. */
    var readingSplitRoom by mutableStateOf(true)

    var splitSide by mutableStateOf(SplitSide.READING)
        internal set

    /**
     * This padding widens each ink match box on every side in inkFrames; a box spanning x 10 to 20
     * with a pad of 2 frames x 8 to 22.
     */
    private val INK_FRAME_PAD = 9f

    /**
     * Makes the fingerprint note happen at most once per holder.
     */
    private var fingerprintNoted = false

    /**
     * Null until a structure load ends; an empty list after a failed one.
     */
    internal var astSlotFigures: List<SlotFigure>? = null

    /** Recognition figures merged over the structure figures. */
    internal var recognizedSlotFigures: List<SlotFigure> = emptyList()

    /** Guards every write and read of the two figure lists above. */
    private val figuresLock = kotlinx.coroutines.sync.Mutex()

    /**
     * Marked volatile so a job assigned on one thread is seen by code reading it on another.
     */
    @Volatile
    private var anchorJob: kotlinx.coroutines.Job? = null

    /** Watchers for the archive, note stamps and file annotations. */
    private var archiveWatch: kotlinx.coroutines.Job? = null

    /**
     * Each watcher is kept so it can be cancelled on its own.
     */
    private var noteStampWatch: kotlinx.coroutines.Job? = null

    /** Watches the file annotations setting for [doc], replacing any earlier watch. */
    private var fileAnnotationsWatch: Job? = null

    /** Inline math masks, cached per page, box and zoom bucket. */
    private val inlineMathMasks = mutableMapOf<String, ImageBitmap>()

    var figureSlotPaneWidth: Float?
        get() = figureSlotPaneWidthState.value
        set(value) { figureSlotPaneWidthState.value = value }

    /** The pinned figure's identity. */
    internal var contextFigureId by mutableStateOf<String?>(null)

    /** Structure mentions for this paper; null until loaded. */
    private var structureMentions: List<StructureMention>? = null

    /**
     * Retrieved structures for the paper's citations and figures. A lookup waits on
     * [structureJob] before reading [structureMentions].
     */
    private val structures = StructureSection(
        scope,
        StructureLookup(context.cacheDir, structureFetch),
        {
            // The lookup suspends until the running structure job finishes, so it reads the
            // mentions that job produced rather than a partial or stale set. With no job running,
            // the join is skipped and the current mentions are read at once.
            structureJob?.join()
            structureMentions
        },
        { paper.metadata?.doi },
        { AppPrefs.renameNetworkLookup },
        { BillingStore.entitlements.isUnlocked || freeSurface },
        { Paywall.require(Analytics.PaywallGate.STRUCTURES, freeSurface = freeSurface) },
        { Log.w(TAG, "structures: ${it::class.simpleName}") },
    )

    /** The unresolved-structure notice's text, or null. */
    var structureNotice by mutableStateOf<String?>(null)
        private set

    companion object {
        private const val TAG = "QuireReader"

        // Up to six seconds to wait for a resume position before giving up.
        const val RESUME_WAIT_MILLIS = 6000L

        // Three blinks of 160 ms each, about half a second of flashing in all.
        private const val FLASH_BLINKS = 3

        private const val FLASH_BLINK_MILLIS = 160L

        // A shown reference stays on screen for two and a half seconds.
        const val SHOWN_REFERENCE_MILLIS = 2500L

        const val REVEAL_WAIT_MILLIS = 8000L

        // Synced annotations get twenty seconds to arrive, longer than the other waits.
        private const val SYNCED_ANNOTATION_WAIT_MILLIS = 20000L

        // Width, in characters, of the text probe taken around a spot.
        private const val PROBE_CHARS = 40

        // Needles shorter than four characters are too short to match on.
        private const val MIN_NEEDLE = 4

        // A page must stay in view one and a half seconds to count as visited.
        const val VISIT_DWELL_MILLIS = 1500L

        const val READING_FOLLOW_DEBOUNCE_MILLIS = 250L

        // The top list item must show at least 96 pixels to count as the current one.
        private const val TOP_ITEM_MIN_VISIBLE_PX = 96

        const val STICKY_HIT_RADIUS_PT = 10.0f

        // At most 48 thumbnails are kept; beyond that the least recently used is evicted.
        private const val THUMBNAIL_CACHE = 48

        const val FIGURE_RENDER_WIDTH_DP = 1400.0f

        const val FIGURE_MAX_SCALE = 8.0f

        /** The highlight colours, one per highlight family. */
        internal val PALETTE: List<Triple<Int, Int, Int>> = HighlightFamily.entries.map { it.triple }

        /** Describes the paper by its ids only; an empty file id becomes null. */
        internal fun stampPaper(paper: OpenPaper): ThemeMarginStamps.Paper =
            ThemeMarginStamps.Paper(paper.documentId, paper.fileId.ifEmpty { null })

        /**
         * Runs `ThemeMarginStampsOnOpen.run` for [stampPaper], then
         * [takeMarginStampsOutOfPaperNotes].
         */
        internal suspend fun takeMarginStampsOutOfNotes(
            paper: OpenPaper,
            pageStamps: MarginStampCleanup.PageStamps,
            stampPages: suspend () -> ReadingAstCache.StampPages?,
            annotations: () -> ByteArray?,
        ) {
            ThemeMarginStampsOnOpen.run(
                stampPaper(paper),
            ) { wanted ->
                pageStamps.on(wanted)
            }
            // The paper notes are handled only after the child cleanup that run performs has
            // finished, so both passes work with the same pageStamps in a fixed order.
            takeMarginStampsOutOfPaperNotes(
                paper,
                pageStamps = pageStamps,
                annotations = annotations,
                stampPages = stampPages,
            )
        }

        /**
         * Takes the margin stamps out of the paper's notes. [annotations] is the
         * local file's annotation data.
         */
        internal suspend fun takeMarginStampsOutOfPaperNotes(
            paper: OpenPaper,
            pageStamps: MarginStampCleanup.PageStamps,
            annotations: () -> ByteArray?,
            stampPages: suspend () -> ReadingAstCache.StampPages? = { null },
            signedIn: () -> String? = ThemeMarginStampsOnOpen.signedInAccount,
            zotero: (String) -> ZoteroClient = ThemeMarginStampsOnOpen.zoteroOf,
        ) {
            // Local and companion papers are skipped.
            if (paper.isLocal || paper.isCompanion) return
            ThemeMarginStampsOnOpen.paperNotes(
                documentId = paper.documentId,
                fileId = paper.fileId,
                groupId = paper.groupId,
                signedIn = signedIn,
                zotero = zotero,
            ) {
                // stampPages and annotations are called here, inside the block, so their work
                // happens only when paperNotes invokes it. Local and companion papers return
                // earlier, so neither is ever called for them.
                MarginStampNotes.paperStamps(
                    noted = stampPages(),
                    annotations = annotations(),
                    pages = pageStamps,
                )
            }
        }

        /** Builds a Selection for [range], skipping margin-stamped runs inside it;
         *  the texts of split runs are joined with "\n". */
        internal suspend fun selectionOf(
            doc: OpenPdfDocument,
            pageIndex: Int,
            range: IntRange,
        ): Selection? {
            // selectedRuns splits range around the page's stamp mask. Each returned run is read
            // and measured separately below.
            val runs = MarginStamps.selectedRuns(range, doc.stampMask(pageIndex))
            // When the mask leaves the range as one whole run, nothing inside is stamped, so the
            // text is read in one call and is not passed through collapseSpaces.
            if (runs == listOf(range)) {
                return Selection(
                    pageIndex = pageIndex,
                    range = range,
                    text = doc.selectedText(pageIndex, range),
                    rects = lineRects(doc, pageIndex, range),
                )
            }
            // charRange spans from the first run's start to the last run's end, so it still covers
            // any stamped gaps between runs. The rects and text come only from the runs
            // themselves.
            return Selection(
                pageIndex = pageIndex,
                range = runs.first().first..runs.last().last,
                text = CjkText.collapseSpaces(
                    runs.map { doc.selectedText(pageIndex, it) }.joinToString("\n")
                ),
                rects = runs.flatMap { lineRects(doc, pageIndex, it) },
            )
        }

        /** The selection rects of [run] on the page, turned into line rects by the pen. */
        private suspend fun lineRects(doc: OpenPdfDocument, pageIndex: Int, run: IntRange): List<RectF> {
            val pdf = doc.selectionRects(pageIndex, run)
            // The page's line extents are passed as a lambda, so they are fetched only if the pen
            // asks for them.
            return HighlightPen.selectionLineRects(pdf, run) {
                doc.charBoxes(pageIndex)
            }
        }

        internal fun foldWords(s: String): String = s
            // U+FFFE and U+0002 are placeholder glyphs, not typography; they
            // become spaces before whitespace is folded.
            .replace('\uFFFE', ' ').replace('\u0002', ' ')
            // Soft hyphen is a line-break hint.
            .replace('\u00AD', ' ')
            .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
            .lowercase()

        /**
         * The needle actually searched for a highlight's quote: its first
         * non-blank line, cut to at most 40 characters, at a word break where
         * one lies far enough in.
         */
        internal fun searchNeedle(quote: String): String = quote.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
            .let { (if (it.length <= 40) it else {
                // The cut is the last space at or before index 40; the prefix before it is kept
                // only if it is longer than 4 characters, else a hard cut at 40.
                val cut = it.lastIndexOf(' ', 40)
                (if (cut > 4) it.substring(0, cut) else it.substring(0, 40)).trim()
            }) }
    }


    fun noteSearched() {
        sessionSearches++
    }

    // A counter rather than a flag: each increment is a distinct change that observers react to,
    // even when focus is requested twice in a row.
    fun restoreReaderFocus() {
        focusRequests++
    }

    /** PDF: the paged document view. READING: the same paper re-laid out
     *  from its reading AST. */
    enum class Mode { PDF, READING }

    val annotations get() = session.annotations

    val ink get() = session.ink

    val inkVersion get() = session.inkVersion

    val syncStatus get() = session.syncStatus

    val pendingPushCount get() = session.annotations.pendingPushCount

    /** Creates the translation paint engine on first use and registers it
     *  with the session. */
    internal val translationPaint: ReaderTranslationPaint
        get() {
            // Once made, the same engine is returned on every later read, so the session is handed
            // one engine only and never a second.
            translationEngine?.let { return it }
            val made = ReaderTranslationPaint(this, scope)
            // The engine is stored before it is registered with the session, so a read during
            // registration finds it instead of making a second one.
            translationEngine = made
            session.translationPaint = made
            return made
        }

    /** The engine if it has been created. */
    internal val translationPaintMade: ReaderTranslationPaint?
        get() = translationEngine

    /**
     * The landing is shown on the surface the reader is currently in, so a guide jump never
     * switches between PDF and reading mode.
     */
    fun landOnGuide(landing: ReadingGuideContext.Landing, annotationId: String? = null) {
        reveal(
            ReaderTarget(
                landing.page,
                // Target the surface the reader is currently showing.
                if (mode == Mode.READING) NoteSource.Mode.READING else NoteSource.Mode.PDF,
                annotationId,
                landing.blockId,
                null,
                landing.quote,
            ),
        )
    }

    internal suspend fun guideAst(): JSONObject? {
        val doc = document ?: return null
        // Any failure while building or reading the cached AST gives null instead of an exception,
        // just as a missing document does.
        val bytes = runCatching {
            ReadingAstCache.astJson(doc, paper.fileId, paper.file, structureCacheDir)
        }.getOrNull() ?: return null
        // The cached bytes are decoded as UTF-8; if they do not parse as a JSON object the result
        // is null, so callers need only check for null.
        return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * The locally kept card for this paper, or null when the edition keeps no cards for own PDFs,
     * the surface is free, or the card store can't be read.
     */
    internal fun guideCard(): PaperCard? =
        if (BradaniaEdition.current.keepsCardsForOwnPDFs && !freeSurface) {
            // A store that throws on read gives null like a missing card, so the guide opens
            // without a card rather than failing.
            runCatching { DesktopPaperCards.localStore().card(paper.fileId)?.card }
                .getOrNull()
        } else {
            null
        }

    /** Unhides the markup layer so the guide's quotes show on the page. */
    internal fun showMarkupForGuide() {
        // Checked first so the state is written only when markup was hidden, sparing an observer a
        // write that changes nothing.
        if (HideOption.MARKUP in hidden) hidden = hidden - HideOption.MARKUP
    }

    /** The quote translator handed to the Reading Guide session. */
    internal fun guideQuoteTranslator():
        com.bradania.zotero.reading.guide.ReadingGuideSession.QuoteTranslator =
        com.bradania.zotero.reading.guide.ReadingGuideSession.QuoteTranslator(
            offersTranslation = { quote -> quoteTranslatorAllowed(quote) },
            carry = { quote, done -> quoteTranslatorRun(quote, done) },
        )

    /** The one-time AI places reason; once one is returned it is marked as shown. */
    internal fun guideAIPlacesReason(): com.bradania.zotero.reading.guide.ReadingGuideAIPlaces.Reason? =
        com.bradania.zotero.reading.guide.ReadingGuideAIPlaces.reason(
            freeSurface = freeSurface,
            readerMax = OwnKey.live?.isMainland ?: false,
            onDeviceStatus = com.bradania.desktop.ai.DesktopOnDeviceAI.status(),
            onDeviceRunsOnThisOs = com.bradania.desktop.ai.DesktopOnDeviceAI.runsHere(),
            byokOffered = com.bradania.zotero.ai.OwnKey.live?.isOffered ?: false,
            alreadyShown = com.bradania.zotero.reading.guide.ReadingGuidePrefs.aiPlacesShown,
        )?.also {
            // Marked as shown only when a reason comes back, so the prompt stays available until
            // it is actually offered once.
            com.bradania.zotero.reading.guide.ReadingGuidePrefs.aiPlacesShown = true
        }

    /** Asks for a translation of the selection and counts the feature when the ask is taken. */
    fun translateSelection(
        text: String,
        via: Analytics.Via,
        surface: Analytics.Surface,
    ) {
        // The feature is counted only when ask returns true, so a turned-down request adds
        // nothing.
        if (selectionTranslation.ask(paper, text)) {
            Analytics.featureUsed(Analytics.Feature.TRANSLATE, via, surface)
        }
    }

    /** Switches the in-place PDF translation on or off. */
    fun showPdfTranslation(on: Boolean) {
        val engine = translationPaint
        engine.showsInPlace = on
        // Clearing the source when off stops the page drawing from the engine, while the engine
        // itself is kept for switching back on.
        translationPaintSource = if (on) engine else null
    }

    /** Loads the paper's structure when it hasn't been loaded yet or the last load failed. */
    internal fun ensureStructure() {
        // Only the Idle and Failed states start a load, so a load in progress or done is never
        // repeated, and a failure can be retried by calling again.
        if (readingStatus == ReadingStatus.Idle || readingStatus == ReadingStatus.Failed) {
            loadStructure()
        }
    }

    /**
     * The page count follows pageSizes, so it is zero until page sizes are known.
     */
    val pageCount: Int get() = pageSizes.size

    var sidebarVisible: Boolean
        get() = sidebarShown
        set(value) {
            // Open emits the *current* tab once — a real intake the writer sees, without double-
            // counting an already-open sidebar (`&&` skips the read when nothing is opening).
            if (value && !sidebarShown) noteSidebarTab(sidebarTabShown)
            sidebarShown = value
        }

    var sidebarTab: SidebarTab
        get() = sidebarTabShown
        set(value) {
            // Switch emits only a *new* tab while open — never on close or a re-select.
            if (value != sidebarTabShown && sidebarShown) noteSidebarTab(value)
            sidebarTabShown = value
        }

    /** Counts opening the outline or the page thumbnails; other tabs aren't counted. */
    private fun noteSidebarTab(tab: SidebarTab) {
        // Only OUTLINE and PAGES map to a feature; every other tab returns here before anything is
        // sent.
        val feature = when (tab) {
            SidebarTab.OUTLINE -> Analytics.Feature.OUTLINE_OPENED
            SidebarTab.PAGES -> Analytics.Feature.THUMBNAILS_OPENED
            else -> return
        }
        Analytics.featureUsed(
            feature,
            surface = if (mode == Mode.READING) Analytics.Surface.READING else Analytics.Surface.PDF,
        )
    }

    /** The Find panel's handwriting state, as the shared model decides it. */
    val handwritingFind: com.bradania.desktop.handwriting.HandwritingFindState
        get() = com.bradania.desktop.handwriting.HandwritingFindState.of(
            onThisOs = com.bradania.desktop.handwriting.DesktopHandwriting.onThisOs,
            enabled = com.bradania.desktop.handwriting.DesktopHandwriting.enabled,
            hasInk = ink.inkedPageCount > 0,
            mayRead = com.bradania.desktop.handwriting.DesktopHandwriting.mayRead(freeSurface),
            status = com.bradania.desktop.handwriting.DesktopHandwriting.status,
            choice = com.bradania.desktop.handwriting.DesktopHandwriting.choice(),
        )

    /**
     * The handwriting search handed to find, or null unless handwriting find is ready. The
     * lookup is keyed by the open file's path.
     */
    private fun inkSearch(): FindModel.InkSearch? {
        // Anything short of Ready gives no ink search, so find runs on text alone.
        if (handwritingFind !is com.bradania.desktop.handwriting.HandwritingFindState.Ready) return null
        // The path is read once here, so the lookup closure keeps the key of the file open when
        // the search was made.
        val fileKey = paper.file.absolutePath
        return FindModel.InkSearch(
            search = { query -> inkSearch(query, fileKey) },
            refresh = {
                com.bradania.desktop.handwriting.DesktopHandwriting.refresh(paper.file, freeSurface)
            },
        )
    }

    /** The ink matches of [hit] for the current query, each box padded by [INK_FRAME_PAD]. */
    fun inkFrames(hit: com.bradania.desktop.crosspaper.InkPageIndex.Hit): List<RectF> =
        hit.page.matchBounds(find.query).map { b ->
            // Ink boxes are y-up: maxY is the top edge and minY the bottom, so both pad outward.
            RectF(b.minX - INK_FRAME_PAD, b.maxY + INK_FRAME_PAD, b.maxX + INK_FRAME_PAD, b.minY - INK_FRAME_PAD)
        }

    /** Frames of the focused ink hit when it sits on [pageIndex], otherwise none. */
    fun inkFramesOn(pageIndex: Int): List<RectF> =
        find.focusedInk?.takeIf { it.displayPage == pageIndex }?.let(::inkFrames) ?: emptyList()

    /** Opens a password-protected paper with [password], unless it is already open or unlocking. */
    fun unlock(password: String) {
        // Returns early unless a password is actually needed, so a second tap while a prior unlock
        // runs, or after the document opened, starts no new open.
        if (!passwordRequired || unlocking || document != null) return
        unlocking = true
        scope.launch {
            try {
                open(password)
            } finally {
                unlocking = false
            }
        }
    }

    suspend fun open() = open(session.pdfPassword)

    /**
     * Eight annotation and navigation tools; SELECT comes first, so its ordinal is 0.
     */
    enum class Tool {
        SELECT,
        STICKY,
        AREA,
        TEXT,
        IMAGE,
        PEN,
        ERASER,
        MARKER,
    }

    /**
     * Opens the file with the given password and sets up every per-document piece: render cache,
     * OCR, mode, tool, margin-stamp cleanup and watches. A password failure returns early and
     * flags the prompt instead of the error view.
     */
    private suspend fun open(password: String?) {
        // The open requests are taken before we suspend on the PDF load.
        val asked = ReadingModeOpenRequest.take(paper.documentId)
        // Both requests are taken, so they are consumed by this open even when the load then fails
        // or asks for a password.
        val inkAsked = InkOpenRequest.take(paper.documentId)
        try {
            val doc = try {
                PdfiumEngine.open(paper.file, password)
            } catch (e: PdfPasswordException) {
                // Clear the saved password only if it's the one we just rejected.
                if (session.pdfPassword == password) session.pdfPassword = null
                passwordWrong = password != null
                passwordRequired = true
                return
            }
            // A null password keeps whatever password the session already holds.
            if (password != null) session.pdfPassword = password
            passwordRequired = false
            passwordWrong = false
            val pages = doc.pageCount()
            val sizes = (0 until pages).map { doc.pageSizePoints(it) }
            pageSizes = sizes
            cacheShowsFileAnnotations = AppPrefs.showsFileAnnotations
            cache = PageRenderCache(doc, scope, hideEmbeddedAnnotations = !cacheShowsFileAnnotations)
            document = doc
            // Follow the Show embedded annotations setting for the file's own marks.
            followFileAnnotations(doc)
            // Read the PDF's own page labels off the open document.
            scope.launch { pageLabels = PageLabels.of(doc) }
            ocr.start(doc)
            // Wait until the session has loaded.
            session.awaitLoaded()
            // This bump happens only after the session has loaded, so focus is not requested
            // against an empty session.
            focusRequests++
            // Go back to the page we left.
            scope.launch { restorePosition(pages) }
            // Switch from PDF to Reading when the open request or the default
            // asks for it and the reading surface is available.
            if (mode == Mode.PDF && !paper.pdfSurface &&
                ReadingModeOpenRequest.opensReadingMode(
                    asked, AppPrefs.defaultOpenReading,
                    BillingStore.entitlements.isUnlocked,
                    freeSurface,
                )
            ) {
                mode = Mode.READING
                sessionModes.add("reading")
                HintCenter.featureUsed(HintId.READING_MODE)
                noteReadingModeStep()
            }
            // Default ink on: the PDF opens with the pen, only out of the
            // default select tool.
            if (AppPrefs.defaultInkOn && tool == Tool.SELECT &&
                (BillingStore.entitlements.isUnlocked || freeSurface)
            ) {
                setTool(Tool.PEN)
            }
            // An ink-mode open request still lands on the pen; the try-ink
            // hint is offered only when the toggle took.
            if (inkAsked && tool != Tool.PEN) {
                toggleTool(Tool.PEN)
                // The toggle may leave a different tool selected, so the hint depends on the tool
                // afterwards, not on the request.
                if (tool == Tool.PEN) {
                    HintCenter.offer(HintId.TRY_INK)
                }
            }
            loadStructure()
            // Take the margin stamps out of the session's annotations while
            // this document is still the open one.
            val stamps = MarginStampCleanup.PageStamps.of(doc)
            scope.launch {
                // The alive check stops the cleanup once another document replaces this one or the
                // reader is closed, because document is compared by identity with doc.
                session.takeOutMarginStamps(stamps, isOpen = { document === doc && !closed })
            }
            // Take the margin stamps out of the notes too.
            scope.launch {
                takeMarginStampsOutOfNotes(paper, stamps, structureStampPagesRef()) {
                    session.annotations.doc
                }
            }
            // Repeat the notes cleanup whenever the note beside the paper
            // changes, replacing any earlier watch.
            noteStampWatch?.cancel()
            noteStampWatch = scope.launch {
                snapshotFlow { noteBeside }.distinctUntilChanged().collect {
                    takeMarginStampsOutOfNotes(paper, stamps, structureStampPagesRef()) {
                        session.annotations.doc
                    }
                }
            }
            // One watch for imported archives, started on the first open.
            if (archiveWatch == null) {
                archiveWatch = scope.launch {
                    session.archiveImported.collect {
                        // The document id is read from paper on every emission, not captured at
                        // open.
                        settleAnchors(force = true)?.join()
                    }
                }
            }
            noteOpened(pages)
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of showing the error view.
            throw cancelled
        } catch (cause: Exception) {
            Log.w("BradaniaReader", "open failed: ${cause::class.simpleName}")
            openFailed = true
            // Analytics gets at most one failure per ReaderState, however many times open fails,
            // while openFailed is still set every time.
            if (!openReported) {
                openReported = true
                Analytics.paperOpenFailed("unreadable", paper.openedVia, paper.documentId)
            }
        }
    }

    private fun noteOpened(pageCount: Int) {
        // Reporting happens once per reader, however many times the page count arrives.
        if (openReported) return
        openReported = true
        // A non-positive open timestamp falls back to this reader's construction time when
        // measuring open latency.
        val startedAt = paper.openedAtMillis.takeIf { it > 0L } ?: sessionStartedAt
        Analytics.paperOpen(
            System.currentTimeMillis() - startedAt, pageCount, paper.openedVia,
            !paper.groupId.isNullOrEmpty()
        )
        if (!Paywall.isFreeSurface(paper)) Milestones.paperOpened(paper.documentId)
        if (paper.isOwnLibraryPaper) {
            FirstStepsChecklist.notePaperOpened(paper.documentId)
            OpenRepairFirst.noteOwnPaperOpened()
        }
        // The first reader to bind its tally owns the reading session.
        if (session.annotations.tally == null) {
            session.annotations.tally = sessionTally
            session.ink.tally = sessionTally
        }
    }

    fun close() {
        if (closed) return
        closed = true
        selectionJob?.cancel()
        // Checking isInitialized avoids creating the card maker just to cancel it.
        if (paperCardMaker.isInitialized()) paperCard.cancel()
        archiveWatch?.cancel()
        noteStampWatch?.cancel()
        fileAnnotationsWatch?.cancel()
        find.close()
        figureHover.dismiss()
        ocr.close()
        // Skipped until restore has settled, so an unfinished restore never overwrites the saved
        // position with page 0.
        if (positionSettled && pageCount > 0 && recordsPosition) {
            // A visit still pending its dwell delay is credited immediately, so closing soon after
            // arriving on a page still counts that page.
            if (dwellJob?.isActive == true) { dwellJob?.cancel(); session.recordVisit(currentPage, pageCount) }
            session.recordPosition(currentPage, pageCount)
        }
        // Only the reader whose tally is bound ends the reading session.
        if (session.annotations.tally === sessionTally) {
            Analytics.readingSession(
                System.currentTimeMillis() - sessionStartedAt, sessionModes,
                sessionSearches, sessionFigurePins, sessionTally
            )
            session.annotations.tally = null
            session.ink.tally = null
        }
        selectionTranslation.hide()
        // Close our engine; only clear the session's slot if it still holds ours.
        translationEngine?.let { engine ->
            engine.close()
            // Another reader may have since installed its own engine in the session, and that
            // engine must stay.
            if (session.translationPaint === engine) session.translationPaint = null
        }
        // Both are cleared even when there was no engine, so the closed reader keeps no
        // translation state.
        translationEngine = null
        translationPaintSource = null
        PaperSessions.release(session)
        UsageMeter.flush()
        document?.close()
        document = null
        cache?.evictAll()
    }

    private suspend fun restorePosition(count: Int) {
        val explicitPage = paper.initialPage?.takeIf { it in 0 until count }
        if (explicitPage != null) {
            scrollTo(explicitPage)
            session.recordOpen()
            positionSettled = true
            return
        }
        // Wait briefly for the cross-device pull so a remote resume page can win;
        // the timeout bounds the wait when the backend is unreachable.
        if (session.pullsReadingState) {
            // The timeout returns null instead of throwing, so restore carries on with whatever
            // position the local store holds.
            withTimeoutOrNull(timeMillis = RESUME_WAIT_MILLIS) { session.firstPull.await() }
        }
        // The remote resume page wins over the stored one and is persisted locally first. Only
        // pages 1 and up are applied, so a saved page 0 is never scrolled to.
        val settled = (session.takeRemoteResumePage()?.takeIf { it in 0 until count }
            ?.also { page -> ReadingStateStore.recordPosition(paper.documentId, page, count) }
            ?: ReadingStateStore.resumePageIndex(paper.documentId))?.takeIf { it in 1 until count }
        // Only apply it if the reader hasn't since scrolled.
        if (settled != null && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 && scrollRequest == null) {
            scrollTo(settled)
        }
        session.recordOpen()
        positionSettled = true
    }

    // Records the shown page, and credits a visit only once it stays shown for 1.5 s,
    // so flicking past pages never counts them.
    fun notePageShown(pageIndex: Int) {
        // Nothing is recorded before restore settles, so the initial scroll to the resume page is
        // never mistaken for reading.
        if (!positionSettled || pageCount == 0 || closed || !recordsPosition) return
        session.recordPosition(pageIndex, pageCount)
        // Each newly shown page cancels the previous pending credit, so only a page held for the
        // full delay counts.
        dwellJob?.cancel()
        dwellJob = scope.launch {
            delay(VISIT_DWELL_MILLIS)
            session.recordVisit(pageIndex, pageCount)
        }
    }

    fun scrollTo(
        pageIndex: Int,
        pageY: Float? = null,
        pageX: Float? = null,
        keepIfVisible: Boolean = false,
        asCurrent: Boolean = false,
    ) {
        // With no pages and no document there is nothing to scroll. With a document but zero
        // pages, the request is clamped to page 0.
        if (pageCount == 0 && document == null) return
        // The upper bound is at least 0, so coerceIn never receives an empty range when pageCount
        // is 0.
        val page = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // The serial makes each request distinct, so a repeat of the same page scrolls again.
        scrollSerial += 1L
        scrollRequest = ScrollRequest(page, pageY, scrollSerial, pageX, keepIfVisible, asCurrent)
    }

    fun goToPage(pageIndex: Int) {
        // The mode switches to PDF only when the reading split is hidden. With the split shown,
        // the PDF list is already visible.
        if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
        scrollTo(pageIndex)
    }

    fun goToTypedPage(pageIndex: Int) {
        if (mode == Mode.READING && !readingSplitShown) {
            // Source pages are 1-based while pageIndex is 0-based. For example, pageIndex 4 finds
            // the first item from source page 5 or later.
            val index = readingItems.indexOfFirst { it.sourcePage >= pageIndex + 1 }
            if (index >= 0) {
                readingListState.requestScrollToItem(index)
                return
            }
        }
        // When no reading item reaches that page, the jump falls back to the PDF view.
        goToPage(pageIndex)
    }

    fun noteJumpOrigin(reading: Boolean, kind: JumpKind = JumpKind.REFERENCE) {
        // Only the first jump's origin is kept, and later jumps just update its kind.
        jumpOrigin?.let { origin ->
            if (origin.kind != kind) jumpOrigin = origin.copy(kind = kind)
            return
        }
        val list = if (reading) readingListState else listState
        jumpOrigin = JumpOrigin(reading, list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset, kind)
    }

    /** Why a jump back was pushed. */
    enum class JumpKind { REFERENCE, FIGURE, NOTE }

    // Blinks the target three times, keeps it shown for 2.5 s, then clears it.
    private fun flash(target: ShownTarget) {
        // Cancelling the running flash first means a new flash restarts the cycle and an older job
        // can never clear the newer target.
        shownTargetJob?.cancel()
        shownTargetJob = scope.launch {
            // Six steps of 160 ms alternate visible and hidden, starting visible, so the target
            // blinks three times in about 1 s before staying shown.
            repeat(6) {
                shownTarget = target.copy(lit = it % 2 == 0)
                delay(FLASH_BLINK_MILLIS)
            }
            shownTarget = target
            delay(SHOWN_REFERENCE_MILLIS)
            shownTarget = null
        }
    }

    /** Shows a reference on the opened PDF: scrolls to the target and flashes
     *  the resolved lines briefly. */
    fun showReferenceOnPdf(entry: ReferenceListEntry) {
        // The origin is recorded as not coming from the reading view before the scroll changes the
        // position.
        noteJumpOrigin(false)
        scrollTo(entry.pageIndex, entry.rect.top)
        flash(ShownTarget(entry.pageIndex, entry.lineRects))
    }

    /** Clears the pending reading reveal if it is still [reveal]. */
    fun consumeReadingReveal(reveal: ReadingReveal) {
        // Compared by serial so a reveal that has already been replaced by a newer one is not
        // cleared by a late consumer.
        if (readingReveal?.serial == reveal.serial) readingReveal = null
    }

    /** Brings [target] into view. Waits for the view and the document to be
     *  ready, then resolves the target's rows by annotation id, falling back
     *  to the remote key, and reveals them in the reading view, on the PDF,
     *  or by word matching. Without a document it does nothing. Returns the
     *  launched [Job] so callers can wait for the reveal to finish. */
    fun reveal(target: ReaderTarget, rememberOrigin: Boolean = false): Job = scope.launch {
        // A timeout is not an error: after 8 s the reveal goes on with whatever state exists.
        withTimeoutOrNull(REVEAL_WAIT_MILLIS) { awaitDocument() }
        // The document is read after the readiness wait, so a document that opens during that wait
        // is still used; if none is open by then, the reveal ends here.
        val doc = document ?: return@launch
        withTimeoutOrNull(REVEAL_WAIT_MILLIS) { awaitPositionSettled() }
        if (rememberOrigin) noteJumpOrigin(mode == Mode.READING && !readingSplitShown)
        // Clamps to a valid page: with pageCount 10 a target page of 12 becomes 9, and an empty
        // document (pageCount 0) gives page 0 rather than an inverted range.
        val page = target.page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))

        val rows = target.annotationId?.let { id ->
            annotations.highlights.filter { it.id == id }
        }.orEmpty().ifEmpty {
            // Fall back to whatever row now carries the target's remote key.
            byRemoteKey(target.remoteAnnotationId)
        }

        // The reading view may take the reveal; then nothing else is done.
        if (revealInReading(target, page, rows)) return@launch

        if (rows.isNotEmpty()) revealAnnotation(rows, page)
        else if (target.remoteAnnotationId != null) {
            // The row isn't synced yet: go to its page and reveal it once
            // sync maps the remote key to a local row.
            revealWhenSynced(target.remoteAnnotationId, page)
        }
        else revealWords(doc, page, target)
    }

    /**
     * A null or empty key matches nothing, so rows without a remote key are never picked up by an
     * empty key.
     */
    private fun byRemoteKey(key: String?): List<StoredHighlight> =
        if (key.isNullOrEmpty()) emptyList()
        else annotations.highlights.filter { it.remoteKey == key }

    /** For rows whose remote key hasn't been mapped to a local row yet: go
     *  to the page immediately, then reveal the annotation when the sync
     *  delivers it. */
    private suspend fun revealWhenSynced(key: String, page: Int) {
        // Navigation happens before the wait so the user sees the page at once even if sync never
        // delivers the row.
        goToPage(page)
        // Wait up to 20s for sync to map this remote key to a local row.
        val rows = withTimeoutOrNull(SYNCED_ANNOTATION_WAIT_MILLIS) {
            var found = byRemoteKey(key)
            // Polls every 100 ms; the surrounding 20 s timeout is the only exit when the key never
            // maps, and then nothing is revealed.
            while (found.isEmpty()) {
                delay(100)
                found = byRemoteKey(key)
            }
            found
        } ?: return
        // Only reveal if we're still on the same page (user didn't navigate
        // away).
        if (currentPage == page) revealAnnotation(rows, page)
    }

    /** Reveals [target] in the reading view. A reading-mode target switches from the PDF to the
     *  reading when that surface is unlocked or free. Once the reading is ready, the owning block
     *  is posted as a [ReadingReveal] and true is returned; otherwise the view falls back to the
     *  PDF (unless the split is on screen) and false is returned. */
    private suspend fun revealInReading(
        target: com.bradania.zotero.reader.ReaderTarget,
        page: Int,
        rows: List<com.bradania.zotero.annotations.StoredHighlight>,
    ): Boolean {
        // Only a reading-mode target switches the surface over, and only when it is available.
        val forced = target.mode == NoteSource.Mode.READING
        if (forced && mode == Mode.PDF && !readingSplitShown &&
            (com.bradania.zotero.billing.BillingStore.entitlements.isUnlocked || freeSurface)
        ) {
            toggleMode()
        }
        // Wait out the Idle/Loading states of the reading, for at most 8 seconds.
        if (mode == Mode.READING && (forced || !readingSplitShown)) {
            // On timeout the loop just stops, and the Ready check below decides the outcome.
            kotlinx.coroutines.withTimeoutOrNull(REVEAL_WAIT_MILLIS) {
                while (readingStatus == ReadingStatus.Loading ||
                    readingStatus == ReadingStatus.Idle
                ) kotlinx.coroutines.delay(20)
            }
        } else return false
        // Reaching here with Error or a still-loading status means the reveal failed.
        if (readingStatus != ReadingStatus.Ready) {
            // Reveal didn't land: fall back to the PDF unless the split is already on screen.
            if (!readingSplitShown) mode = Mode.PDF
            return false
        }
        // Without a block on the target, fall back to the first row's anchor block.
        val blockId = target.blockId ?: rows.firstOrNull()?.anchorBlockId
        // A fresh serial makes each reveal distinct even when block, page and row repeat, so a
        // repeated request is not seen as unchanged.
        readingReveal = ReadingReveal(
            blockId = blockId,
            page = page,
            range = if (forced) target.range else null,
            annotationId = rows.firstOrNull()?.id,
            serial = ++scrollSerial,
        )
        return true
    }

    /** Goes to the row on [page] (or the first row), scrolls to its rects, opens its note or
     *  selects the annotation, then flashes the rects of every row on that page. */
    private fun revealAnnotation(rows: List<com.bradania.zotero.annotations.StoredHighlight>, page: Int) {
        // Prefer a row on the requested page; rows.first() throws on an empty list, so callers
        // must pass at least one row.
        val hit = rows.firstOrNull { it.pageIndex == page } ?: rows.first()  // same-page hit leads
        goToPage(hit.pageIndex)
        // The larger of top and bottom is taken because rects may store either edge as the higher
        // one.
        scrollTo(hit.pageIndex, pageY = hit.pageRects.maxOfOrNull { maxOf(it.top, it.bottom) })
        if (hit.kind == "sticky_note") showNote(hit.id) else selectAnnotation(hit.id)
        flash(
            ShownTarget(
                hit.pageIndex,
                rows.filter { it.pageIndex == hit.pageIndex }.flatMap { it.pageRects },
            ),
        )
    }

    private suspend fun revealWords(
        doc: OpenPdfDocument,
        page: Int,
        target: com.bradania.zotero.reader.ReaderTarget,
    ) {
        val rects = locateWords(doc, page, target)
        goToPage(page)
        if (rects.isNotEmpty()) {
            scrollTo(page, pageY = rects.maxOf { maxOf(it.top, it.bottom) })
            flash(ShownTarget(page, rects))
        }
    }

    /**
     * Finds [target]'s quote on [page] and returns where it sits, in page points. A PDF target's
     * stored range is used when the text under it still agrees with the opening of the folded quote;
     * otherwise the page is searched for a needle made from the quote. Returns an empty list when
     * nothing is found.
     */
    private suspend fun locateWords(
        doc: OpenPdfDocument,
        page: Int,
        target: ReaderTarget,
    ): List<RectF> {
        val quote = target.quote?.let(::foldWords).orEmpty()

        // The stored range only counts for targets taken from the PDF itself.
        val range = if (target.mode == NoteSource.Mode.PDF) target.range else null
        if (range != null) {
            // If the range can't be read this gives "", which counts as a miss.
            val said = runCatching { foldWords(doc.selectedText(page, range)) }.getOrDefault("")
            val probe = quote.take(PROBE_CHARS)
            // An empty probe means the target has no quote, so any readable text under the range
            // is accepted; the two-way prefix test also accepts a range that is shorter or longer
            // than the first 40 folded characters.
            if (said.isNotEmpty() && (probe.isEmpty() || said.startsWith(probe) || probe.startsWith(said))) {
                val hit = runCatching { doc.selectionRects(page, range) }.getOrNull()
                // hit is non-null here because orEmpty() of null is empty, so the non-empty check
                // rules null out.
                if (hit.orEmpty().isNotEmpty()) return hit!!
            }
        }

        val rawQuote = target.quote ?: return emptyList()
        val needle = searchNeedle(rawQuote)
        // Needles shorter than four characters are not searched, since they would likely match in
        // the wrong place; the search falls back to no rectangles.
        if (needle.length < MIN_NEEDLE) return emptyList()
        // Only the first match is used, and a failing search gives an empty list rather than
        // throwing.
        return runCatching { doc.search(page, needle).firstOrNull()?.rects }.getOrNull().orEmpty()
    }

    fun jumpBack() {
        val origin = jumpOrigin ?: return
        jumpOrigin = null
        if (origin.reading) {
            // A reading-view origin is dropped without scrolling if the viewer has since left
            // reading mode.
            if (mode != Mode.READING) return
            readingListState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        } else {
            // Back to the PDF position the jump started from, dropping any pending scroll request.
            if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
            scrollRequest = null
            listState.requestScrollToItem(origin.itemIndex, origin.scrollOffset)
        }
    }

    /** Drops the stored jump origin, so [jumpBack] does nothing until the next jump. */
    fun forgetJumpOrigin() {
        jumpOrigin = null
    }

    /**
     * Clears a scroll request once the viewer has carried it out (see [ScrollRequest]), but only
     * if it is still the current request, matched by serial, and counts the landing in [scrollLanded].
     */
    fun consumeScrollRequest(request: ScrollRequest) {
        // An older request that finished late must not clear a newer one, but every landing is
        // still counted.
        if (scrollRequest?.serial == request.serial) scrollRequest = null
        scrollLanded++
    }

    /**
     * Brings [pageIndex] on screen for a note's source badge. In reading mode, when there is room
     * for it and a document is open, the PDF is shown beside the reading view and scrolled to the
     * page; otherwise the PDF page is opened.
     */
    fun revealSourcePage(pageIndex: Int) {
        if (mode == Mode.READING && readingSplitRoom && document != null) {
            readingSplit = true
            scrollTo(pageIndex)
        } else {
            goToPage(pageIndex)
        }
    }

    /** Asks the viewer to take keyboard focus. */
    fun requestFocus() {
        focusRequests++
    }

    /** A viewport for page [pageIndex] as drawn at [pxPerPoint], at least one pixel each way. */
    fun viewport(pageIndex: Int, pxPerPoint: Float): PdfViewport {
        val size = pageSizes[pageIndex]
        return PdfViewport(
            pageIndex = pageIndex,
            scale = pxPerPoint,
            offsetX = 0f,
            offsetY = 0f,
            width = (size.width * pxPerPoint).toInt().coerceAtLeast(1),
            height = (size.height * pxPerPoint).toInt().coerceAtLeast(1),
        )
    }

    /**
     * Starts a text selection at the character under [point], or, with [extend], grows the current
     * selection on the same page to reach that character. A press that hits no text is first offered
     * to the recognized text; failing that, a plain press clears the selection and selects the
     * annotation found within [stickyRadius] of [point], if any. A plain press on text also selects
     * the annotation under it and becomes the new [anchor].
     *
     * Runs on [scope], cancelling the previous press that is still running.
     */
    fun pressAt(pageIndex: Int, point: Offset, extend: Boolean, stickyRadius: Float = STICKY_HIT_RADIUS_PT) {
        val doc = document ?: return
        // Cancelling first keeps an earlier, slower press from finishing after this one and
        // overwriting its result.
        selectionJob?.cancel()
        selectionJob = scope.launch {
            // The selection is read at the start, before the suspending lookup, so a later change
            // during the lookup does not alter which selection gets extended.
            val current = selection
            val charIndex = doc.charIndexAt(pageIndex, point)
            // Recognized text is tried only when the PDF has no character there, so real text
            // always wins over the OCR layer.
            if (charIndex < 0 && pressOnRecognized(pageIndex, point, extend)) return@launch
            if (charIndex < 0) {
                // An extending press off any text leaves the current selection as it is.
                if (extend) return@launch
                ocrAnchor = null
                selection = null
                selectedAnnotationId = hitAnnotation(pageIndex, point, stickyRadius)?.id
                return@launch
            }
            // Extending only works on the page of the current selection; a press on another page
            // starts over as a plain press.
            if (extend && current != null && current.pageIndex == pageIndex) {
                // The range is widened to cover both the old selection and the new character, so
                // extending backwards keeps the far end. With 10..20 and a press at 5, the result
                // is 5..20.
                val range = minOf(current.range.first, charIndex)..maxOf(current.range.last, charIndex)
                apply(doc, pageIndex, range)
            } else {
                selection = null
                selectedAnnotationId = hitAnnotation(pageIndex, point, stickyRadius)?.id
                anchor = pageIndex to charIndex
                ocrAnchor = null
            }
        }
    }

    /**
     * Starts or extends a selection on the recognized text layer. Returns false
     * when the page has no recognized text or no caret lies under the point.
     */
    private fun pressOnRecognized(
        pageIndex: Int,
        point: Offset,
        /** Move just this end of the live recognized selection instead of starting over. */
        extend: Boolean = false,
    ): Boolean {
        val page = ocr.page(pageIndex) ?: return false
        val caret = OcrSelection.caretAt(
            page,
            x = point.x.toDouble(),
            y = point.y.toDouble(),
        ) ?: return false
        val live = selection
        val held = ocrAnchor
        // Extending keeps the held anchor; both ends must be on the same page.
        if (extend && live != null && live.recognized &&
            live.pageIndex == pageIndex && held != null && held.first == pageIndex
        ) {
            // The held caret stays fixed and only the pressed end moves, so repeated extends keep
            // the same start.
            applyRecognized(pageIndex, OcrSelection.between(page, held.second, caret))
            return true
        }
        // A fresh press drops any live selection and both anchors before the new OCR anchor is
        // set, so a later drag follows the recognized layer, not the PDF text path.
        selection = null
        // A press on an annotation selects it.
        selectedAnnotationId = hitAnnotation(pageIndex, point)?.id
        anchor = null
        ocrAnchor = pageIndex to caret
        return true
    }

    internal fun applyRecognized(pageIndex: Int, selected: OcrSelection.Selected?) {
        selectedAnnotationId = null
        // OCR positions are encoded as `line * 100000 + offset`.
        selection = selected?.let {
            Selection(
                pageIndex,
                range = it.start.line * 100000 + it.start.offset..
                    it.end.line * 100000 + it.end.offset,
                text = it.text,
                rects = it.rects,
                recognized = true,
            )
        }
        // Records use of the OCR highlight feature.
        if (selected != null) HintCenter.featureUsed(HintId.OCR_HL_PEN)
    }

    fun dragTo(pageIndex: Int, point: Offset) {
        ocrAnchor?.let { (anchorPage, anchorCaret) ->
            if (pageIndex != anchorPage) return
            val page = ocr.page(pageIndex) ?: return
            // Snap with a 14.0 band while dragging.
            val caret = OcrSelection.caretAt(
                page,
                x = point.x.toDouble(),
                y = point.y.toDouble(),
                tolerance = 14.0,
            ) ?: return
            // A pending PDF-text selection job could otherwise finish later and overwrite this
            // recognized selection.
            selectionJob?.cancel()
            applyRecognized(pageIndex, OcrSelection.between(page, anchorCaret, caret))
            return
        }
        val doc = document ?: return
        val (anchorPage, anchorChar) = anchor ?: return
        if (pageIndex != anchorPage) return
        selectionJob?.cancel() // every drag move supersedes the last
        // Each move launches a new job; the previous one is cancelled first so a slower earlier
        // result cannot replace the latest.
        selectionJob = scope.launch {
            // A point with no character within 14.0 leaves the selection unchanged.
            val here = doc.charIndexAt(pageIndex, point, 14.0).takeIf { it >= 0 } ?: return@launch
            selectedAnnotationId = null
            // Ordered, so dragging backwards past the anchor still gives a valid span.
            apply(doc, pageIndex, minOf(anchorChar, here)..maxOf(anchorChar, here))
        }
    }

    /**
     * A right-click selects too. Preserves the existing selection or selected
     * annotation when the right-click lands on it.
     *
     * [stickyRadius] is the click reach for STICKY NOTES only — every other
     * annotation kind still needs a direct hit.
     */
    fun selectForContextMenu(pageIndex: Int, point: Offset, stickyRadius: Float = STICKY_HIT_RADIUS_PT) {
        val live = selection
        // A right-click inside the current selection keeps it, so the menu acts on what is already
        // selected.
        if (live != null && live.pageIndex == pageIndex &&
            live.rects.any { it.containsPagePoint(point) }
        ) return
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
            val charIndex = doc.charIndexAt(pageIndex, point)
            if (charIndex < 0) {
                // No text layer at this point: fall back to the page's recognized text.
                val page = ocr.page(pageIndex) ?: return@launch
                val caret = OcrSelection.caretAt(page, point.x.toDouble(), point.y.toDouble()) ?: return@launch
                val word = OcrSelection.wordAt(page, caret) ?: return@launch
                // Only one anchor is kept at a time.
                ocrAnchor = pageIndex to word.start
                anchor = null
                applyRecognized(pageIndex, word)
                return@launch
            }
            val range = doc.wordRangeAt(pageIndex, charIndex) ?: return@launch
            // The anchor pins to the word's first character, so later extension grows from there.
            anchor = pageIndex to range.first
            ocrAnchor = null
            selectedAnnotationId = null
            apply(doc, pageIndex, range)
        }
    }

    internal suspend fun apply(doc: OpenPdfDocument, pageIndex: Int, range: IntRange) {
        selection = selectionOf(doc, pageIndex, range)
    }

    fun clearSelection() {
        // Both anchors are cleared too, so the next drag does nothing until a new press sets an
        // anchor.
        selectionJob?.cancel()
        selection = null
        selectedAnnotationId = null
        anchor = null
        ocrAnchor = null
    }

    /** Select a stored highlight; clears any text selection first. */
    fun selectAnnotation(id: String?) {
        // Cancelling stops a running selection job from setting a text selection after the
        // annotation is chosen.
        selectionJob?.cancel()
        selection = null
        selectedAnnotationId = id
    }

    /** The in-memory highlight for the selected annotation id, if any. */
    val selectedAnnotation: StoredHighlight?
        get() = selectedAnnotationId
            ?.let { id -> annotations.highlights.firstOrNull { it.id == id } }

    /**
     * The stored highlight under the point. A STICKY NOTE is hit when the point
     * lies within [stickyRadius] of its rect's top-left corner; when several
     * stickies are in reach, the latest-drawn one wins. Every other annotation
     * kind requires a direct hit.
     */
    fun hitAnnotation(pageIndex: Int, point: Offset, stickyRadius: Float = STICKY_HIT_RADIUS_PT): StoredHighlight? {
        val x = point.x
        val y = point.y
        val onPage = annotations.highlights.filter { it.pageIndex == pageIndex }
        // lastOrNull picks the sticky note latest in the list when several are in reach. Stickies
        // are tested before any direct hit, so a nearby sticky wins even over a shape under the
        // point.
        onPage.lastOrNull { h ->
            h.kind == "sticky_note" && h.pageRects.any { r ->
                abs(x - r.left) <= stickyRadius && abs(y - r.top) <= stickyRadius
            }
        }?.let { return it }
        // Smallest hit wins. Ties keep the later (newer) record — `minByOrNull`
        // returns the first of equal minima.
        return onPage.asReversed()
            .filter { it.kind != "sticky_note" } // handled above
            .mapNotNull { h -> hitRect(point, h)?.let { h to it } }
            .minByOrNull { (_, area) -> AnnotationGeometry.area(area) }?.first
    }

    /** The selected annotation's own rect group, when it's an editable area. */
    val selectedArea: StoredHighlight?
        get() = selectedAnnotationId
            ?.let { id -> shownHighlights.filter { it.id == id } }
            ?.let(AnnotationGeometry::editableArea)

    /** The selected free text annotation, if any. */
    val selectedFreeText: StoredHighlight?
        get() = selectedAnnotationId?.let { id ->
            shownHighlights.firstOrNull { it.id == id && it.kind == "text" }
        }

    /**
     * Created on first access only; the Lazy is shared, so every read returns the same instance.
     */
    internal val paperCard: PaperCardMaker by paperCardMaker

    // Companion documents never get a paper card.
    internal val paperCardPaper: PaperCardSidecar.Paper? get() {
        if (paper.isCompanion) return null
        val card = PaperCardSidecar.Paper(
            documentId = paper.documentId,
            pdf = paper.file,
            title = paper.title,
            authors = paper.metadata?.authors ?: emptyList(),
            year = paper.metadata?.year,
            contentSha1 = paper.filehash,
            isSample = Paywall.isFreeSurface(paper),
            groupId = paper.groupId
        )
        // A card is returned only when the built card reports keepsCard; otherwise this gives
        // null, the same as for companion documents.
        return card.takeIf { it.keepsCard }
    }

    fun makePaperCard(previous: PaperCardSidecar.SidecarCard? = null): Boolean {
        val p = paperCardPaper ?: return false
        return paperCard.make(scope, p, previous)
    }

    internal fun findSimilar(
        query: SimilarQuery?,
        source: Analytics.RelatedSource = Analytics.RelatedSource.SELECTION,
    ): Boolean {
        // The paywall is checked before the query, so a free user never sees the similarFailed
        // state.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SIMILAR)) return false

        // A null query means no passage could be built from the selection or annotation; the flag
        // lets the UI report that instead of opening an empty panel.
        if (query == null) {
            similarFailed = true
            return false
        }

        similarFailed = false
        val panel = SimilarPanel(
            query = query,
            from = paper.file,
            scope = scope,
            source = source,
        )
        // The panel starts loading before it is published, and publishing it also switches the
        // sidebar to the Similar tab.
        panel.load()

        similar = panel
        sidebarVisible = true
        sidebarTab = SidebarTab.SIMILAR

        return true
    }

    /**
     * The analytics source is worked out from whether a text selection exists when the call is
     * made.
     */
    fun findSimilarToSelection(
        source: Analytics.RelatedSource =
            if (selection != null) Analytics.RelatedSource.SELECTION
            else Analytics.RelatedSource.ANNOTATION,
    ): Boolean = findSimilar(SimilarQuery.fromPdf(this), source)

    fun closeSimilar() {
        similar = null
        // The tab is reset only when Similar is the active tab, so closing the panel from another
        // tab leaves the user where they are.
        if (sidebarTab == SidebarTab.SIMILAR) {
            sidebarTab = SidebarTab.ANNOTATIONS
        }
    }

    fun dismissSimilarFailed() {
        similarFailed = false
    }

    fun dismissNoteSent() {
        noteSent = null
    }

    /**
     * The same id can have several highlight entries, one per page. Example: entries on pages 4,
     * 2, 4 give [2, 4].
     */
    fun annotationPages(id: String): List<Int> =
        annotations.highlights
            .filter { it.id == id }
            .map { it.pageIndex }
            .distinct()
            .sorted()

    /**
     * A live selection takes priority over a selected annotation. Sticky notes have no quoted
     * text, so their text becomes the note instead.
     */
    fun getSelectedPassage(): NotePassage? {
        val sel = selection
        if (sel != null) return NotePassage(
            quote = sel.text,
            source = if (sel.recognized) NoteSource.pdfPage(paper, sel.pageIndex)
                     else NoteSource.pdfSelection(paper, sel.pageIndex, sel.range),
            pages = listOf(sel.pageIndex),
        )

        val picked = selectedAnnotation ?: return null
        val pages = annotationPages(picked.id)
        val source = NoteSource.annotation(paper, picked, pages, NoteSource.Mode.PDF)
        val passage = if (picked.kind == "sticky_note") {
            NotePassage(quote = null, pages = pages, comment = picked.text, source = source)
        } else {
            NotePassage(
                quote = picked.displayText,
                pages = pages,
                comment = markupNoteText(picked.id),
                source = source,
            )
        }
        // An empty passage is reported as null, so callers such as canSendToNote treat it like
        // having nothing selected.
        return if (passage.isEmpty) null else passage
    }

    val canSendToNote: Boolean get() = noteBeside != null && getSelectedPassage() != null

    fun sendToNote(
        passage: NotePassage? = getSelectedPassage(),
        section: String? = ResearchThemes.sendTarget(noteBeside),
        surface: Analytics.ThemeSurface =
            if (selection != null) Analytics.ThemeSurface.PDF_SELECTION
            else Analytics.ThemeSurface.PDF_ANNOTATION,
    ): Boolean {
        val note = noteBeside ?: return false
        passage ?: return false
        if (passage.isEmpty) return false

        HintCenter.featureUsed(HintId.RESEARCH_THEME)
        Analytics.themeSent(surface)
        // The send runs in the background, so true means the send was started, not that it
        // succeeded; the result arrives later through noteSent.
        scope.launch {
            runCatching {
                SendToNote.send(paper, pageLabels, passage, note, section)
            }.onSuccess { appended ->
                noteSent = appended
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.w("BradaniaReader",
                    "send to note: ${error::class.simpleName}")
                // Any other failure still sets noteSent, so the UI always gets a result to show
                // even when the append did not happen.
                noteSent = NoteDocument.Appended.NOT_LOADED
            }
        }
        return true
    }

    fun annotateSelection(kind: String) {
        val sel = selection ?: return
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        // A selection with no rectangles has nothing to anchor, and positions.first() below would
        // throw on an empty list.
        if (sel.rects.isEmpty()) return

        val color = guideFind.colorFor(
            kind,
            if (kind == "highlight") PALETTE[paletteIndex] else null
        )
        val positions = sel.rects.map {
            AnnotationPosition.fromPageRect(it, sel.pageIndex)
        }

        // Pressing on existing markup may leave it, remove it or recolor it instead of creating new markup.
        when (pressOnMarkup(kind, positions, color).decision) {
            MarkupRepeat.Decision.AlreadyMarked -> {
                return
            }
            is MarkupRepeat.Decision.Remove,
            is MarkupRepeat.Decision.Recolor -> {
                clearSelection()
                return
            }
            MarkupRepeat.Decision.Create -> Unit
        }

        // For highlights the colour picked above (the guide's, when it has one) is stored; other
        // kinds get null, as they did above.
        session.edit { doc ->
            doc.add(kind, positions, sel.text, sel.pageIndex, sel.rects, colorRGB = color)
        }

        HintCenter.featureUsed(HintId.READER_BASICS)
        HintCenter.markupMade()
        clearSelection()
    }

    /**
     * What a markup press says about an existing mark: [removedKind] names the
     * kind a press removed, or is null when the spot was already marked.
     */
    class MarkupNotice(val removedKind: String?)

    /**
     * One pointer press on a markup: [decision] is its `MarkupRepeat`
     * decision and [edit] the job started for it, if any.
     */
    class MarkupPress(
        val decision: MarkupRepeat.Decision,
        val edit: Job?,
    )

    /**
     * Press a markup tool on a text selection whose spots may already carry
     * the tool's kind. A repeat press removes or recolors the existing marks,
     * as [MarkupRepeat.decide] decides. [picked] is the color in hand; null
     * paints at the default color for [kind].
     */
    internal fun pressOnMarkup(
        kind: String,
        positions: List<AnnotationPosition>,
        picked: Triple<Int, Int, Int>?,
    ): MarkupPress {
        val color = MarkupRepeat.colorInHand(kind, picked)
        val decision =
            MarkupRepeat.decide(
                selection = positions,
                rgb = MarkupRepeat.rgb(color),
                // MarkupRepeat reads the rows in its own annotation shape: the fields it groups by.
                marks = MarkupRepeat.marks(
                    kind,
                    shownHighlights.map {
                        com.bradania.mendeley.annotations.StoredHighlight(
                            it.id, it.kind, it.colorArgb, it.text, it.conflictKind, it.pageIndex, it.pageRects,
                        )
                    },
                ),
            )
        // On kinds the reading guide takes over, a repeat press never removes:
        // the existing marks are recolored in the guide's color instead.
        if (guideFind.takesExisting(kind) &&
            (decision is MarkupRepeat.Decision.Remove || decision is MarkupRepeat.Decision.Recolor)
        ) {
            val ids =
                if (decision is MarkupRepeat.Decision.Remove) {
                    decision.ids
                } else {
                    (decision as MarkupRepeat.Decision.Recolor).ids
                }
            // The guide may supply its own color for the kind; when it has none, the color in hand
            // is used.
            val role = guideFind.colorFor(kind, color) ?: color
            // No notice is shown on this path, since nothing was removed.
            markupNotice = null
            val edit = session.edit { doc -> ids.forEach { doc.setColor(it, role) } }
            // The returned decision is always reported as a recolor here, even if the repeat logic
            // chose removal, so callers never see a removal on guide-owned kinds.
            return MarkupPress(MarkupRepeat.Decision.Recolor(ids), edit)
        }
        // A removal says which kind is gone; an already-marked spot says so too.
        markupNotice =
            when (decision) {
                is MarkupRepeat.Decision.Remove -> MarkupNotice(kind)
                MarkupRepeat.Decision.AlreadyMarked -> MarkupNotice(null)
                else -> null
            }
        val job: Job? =
            when (decision) {
                is MarkupRepeat.Decision.Remove -> {
                    // A removed mark cannot stay selected, and its open note is closed before the
                    // document edit drops it.
                    if (selectedAnnotationId in decision.ids) selectedAnnotationId = null
                    decision.ids.forEach(::closeNote)
                    session.edit { doc -> decision.ids.forEach { doc.delete(it) } }
                }
                is MarkupRepeat.Decision.Recolor -> {
                    session.edit { doc -> decision.ids.forEach { doc.setColor(it, color) } }
                }
                else -> null
            }
        return MarkupPress(decision, job)
    }

    /** Clears [notice] if it is still the one shown. */
    fun dismissMarkupNotice(notice: MarkupNotice) {
        // Identity comparison keeps a late dismissal of an older notice from clearing a newer one
        // shown since.
        if (markupNotice === notice) markupNotice = null
    }

    /**
     * Capture the highlight under one completed marker stroke. Entitlement is
     * checked before any capture, and every stroke sets [markerOutcome].
     *
     * Returns the capture's job; null when the stroke was turned away (no
     * document, no entitlement, no usable stroke).
     */
    fun captureMarkerStroke(
        pageIndex: Int,
        points: FloatArray,
    ): Job? {
        // Without an open document the stroke is ignored and markerOutcome is left untouched.
        document ?: return null
        // Entitlement is checked before the stroke is parsed, so an unentitled user gets
        // NOT_ENTITLED even for an unusable stroke.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) {
            markerOutcome = TextCaptureOutcome.NOT_ENTITLED
            return null
        }
        val stroke = HighlightPenStroke.of(points) ?: run {
            markerOutcome = TextCaptureOutcome.NO_SELECTION
            return null
        }
        // The color is read now, not inside the coroutine, so a palette change during capture does
        // not alter this highlight.
        val color = PALETTE[paletteIndex]
        return scope.launch {
            val captured = textUnderStroke.capture(pageIndex, listOf(stroke))
            // A null capture and one with no page rectangles are both treated as nothing captured.
            if (captured == null || captured.pageRects.isEmpty()) {
                // Nothing under the stroke; a page still being recognized says so.
                markerOutcome = if (ocr.recognizing) TextCaptureOutcome.RECOGNIZING else TextCaptureOutcome.NO_SELECTION
                return@launch
            }
            val positions = captured.pageRects.map { AnnotationPosition.fromPageRect(it, pageIndex) }
            session.edit { doc -> doc.saveMarkerHighlight(positions, captured, pageIndex, color) }
            // The outcome is set only after the highlight edit has been started.
            markerOutcome = TextCaptureOutcome.CREATED
            HintCenter.featureUsed(HintId.READER_BASICS)
            HintCenter.markupMade()
            // The page has OCR text: the marker read through the overlay.
            if (ocr.page(pageIndex) != null) HintCenter.featureUsed(HintId.OCR_HL_PEN)
        }
    }

    fun deleteAnnotation(id: String) {
        // Without entitlement the delete is dropped silently, with no outcome or notice.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        // Selection and open note are cleared before removal so neither points at a deleted
        // annotation.
        if (selectedAnnotationId == id) selectedAnnotationId = null
        closeNote(id)
        session.edit { doc -> doc.delete(id) }
    }

    /** Recolors annotation [id] to palette color [index]. */
    fun recolorAnnotation(
        id: String,
        index: Int,
    ) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        // The index is not range-checked here; a value outside PALETTE throws.
        session.edit { doc -> doc.setColor(id, PALETTE[index]) }
    }

    val tool: Tool get() = armedTool

    private fun setTool(value: Tool) {
        // This setter is the only writer of armedTool, so the outcome clearing and the ink-trial
        // note always follow a tool change.
        armedTool = value
        // The outcome describes the marker's latest act: cleared off the marker.
        if (value != Tool.MARKER) markerOutcome = null
        if (value == Tool.PEN) TrialTryCard.noteInkTried()
    }

    /** Any tool returns to SELECT. */
    fun putToolAway() {
        // Guarded so an already-selected tool does not rerun setTool's side effects.
        if (tool != Tool.SELECT) setTool(Tool.SELECT)
    }

    /**
     * Press a tool in the bar. Pressing the active tool, or SELECT, arms
     * SELECT; pressing another tool checks its paywall gate, clears the
     * selection and drafts, arms it and shows any hidden annotations.
     */
    fun toggleTool(target: Tool) {
        // Pressing the armed tool again, or pressing SELECT, falls through to arming SELECT
        // without any paywall check.
        if (tool != target && target != Tool.SELECT) {
            // Ink tools sit behind their own gate; every other tool behind the annotate gate.
            val gate =
                if (target == Tool.PEN || target == Tool.ERASER) {
                    Analytics.PaywallGate.INK
                } else {
                    Analytics.PaywallGate.ANNOTATE
                }
            // A refused gate leaves the current tool, selection and drafts unchanged.
            if (!Paywall.require(gate, freeSurface = freeSurface)) return
            // Selection and drafts from the previous tool are dropped before the new tool is
            // armed.
            clearSelection()
            stickyDraft = null
            freeTextDraft = null
            setTool(target)
            // Arming a tool reveals every hidden kind, so the user sees what the new tool acts on.
            showAnnotations()
        } else {
            setTool(Tool.SELECT)
        }
    }

    /** Whether ink annotations are hidden. */
    val inkHidden: Boolean get() = HideOption.INK in hidden

    /** The highlights whose kind is not hidden. */
    val shownHighlights: List<StoredHighlight> get() =
        if (hidden.isEmpty()) {
            annotations.highlights
        } else {
            annotations.highlights.filterNot { HideOption.of(it.kind) in hidden }
        }

    /**
     * The landed highlights while they were landed from the current
     * highlights, else the current highlights themselves; filtered by
     * [hidden] per call.
     */
    val readingHighlights: List<StoredHighlight> get() {
        val read = annotations.highlights
        val landed = landedHighlights
        // The cached landing is used only while its source list is the very same instance as the
        // current highlights; any edit that replaces the list makes it stale, and the raw
        // highlights are read instead.
        val base = if (landed != null && landed.first === read) landed.second else read
        return if (hidden.isEmpty()) base else base.filterNot { HideOption.of(it.kind) in hidden }
    }

    /**
     * Land the highlights' addresses through the session's anchoring and
     * record the result for [readingHighlights], keeping what landed against
     * [sources]; an unchanged result is recorded as is.
     */
    suspend fun landGlyphAddresses(sources: Map<String, SourceBlock>) {
        val input = annotations.highlights
        val anchoring = session.anchoring
        val landed = anchoring.land(input)
        // Pairing the input with the result lets readingHighlights detect staleness by identity;
        // when anchoring returns the input unchanged, it is stored as is and not filtered against
        // sources.
        landedHighlights = input to if (landed === input) input else SourceBlock.keepLanded(landed, sources.values)
    }

    /** Show everything again. */
    fun showAnnotations() {
        hidden = emptySet()
    }

    /** Toggle hiding of [kinds]; hiding anything drops a hidden selection and returns to the select tool. */
    fun toggleHidden(kinds: Set<HideOption>) {
        hidden = AnnotationHideToggle.toggled(hidden, kinds)
        if (hidden.isNotEmpty()) {
            // A selected annotation whose kind is now hidden would stay selected while invisible,
            // so the selection is cleared.
            selectedAnnotation?.let { if (HideOption.of(it.kind) in hidden) clearSelection() }
            if (tool != Tool.SELECT) setTool(Tool.SELECT)
        }
    }

    /** [toggleHidden] done by the reader, reported with how it was reached. */
    fun toggleHiddenByReader(kinds: Set<HideOption>, via: Analytics.Via) {
        // The state before the toggle is captured so the report can tell hiding from showing.
        val wasHidden = hidden.isNotEmpty()
        toggleHidden(kinds)
        AnnotationHideToggle.report(wasHidden, hidden.isNotEmpty(), via, mode == Mode.READING)
    }

    val hiddenBannerShown: Boolean get() = AnnotationHideToggle.bannerShown(hidden)

    /** The banner's button shows everything that is hidden. */
    fun showHiddenFromBanner() {
        // Passing the whole hidden set toggles every hidden kind, which shows them all again.
        if (hidden.isNotEmpty()) toggleHiddenByReader(hidden, Analytics.Via.BUTTON)
    }

    /** The note showing in the panel (the most recently opened), or null when closed. */
    val openNoteId: String? get() = openNoteIds.lastOrNull()

    /** With the sticky tool, place a draft note at [point] on [pageIndex]. */
    fun placeStickyAt(pageIndex: Int, point: Offset) {
        if (tool != Tool.STICKY) return
        // When annotating is not allowed, the tool falls back to select so the next press does not
        // ask again.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) {
            setTool(Tool.SELECT)
            return
        }
        stickyDraft = StickyDraft(pageIndex, point.x, point.y)
        setTool(Tool.SELECT)
    }

    fun cancelStickyNote() {
        stickyDraft = null
    }

    /** Save the draft sticky note with [text], or open it for handwriting when [toWriteByHand]. */
    fun confirmStickyNote(text: String, toWriteByHand: Boolean = false): Job? {
        val draft = stickyDraft ?: return null
        // The draft is cleared before any check, so a refused or blank confirmation still discards
        // it.
        stickyDraft = null
        // Blank text is only accepted when the note is to be written by hand.
        if (text.isBlank() && !toWriteByHand ||
            !Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)
        ) return null
        HintCenter.featureUsed(HintId.READER_BASICS)
        if (!toWriteByHand) {
            HintCenter.offer(HintId.STICKY_MOVE)
            return addStickyNote(draft.pageIndex, draft.x, draft.y, text)
        }
        // Handwriting needs the new note's id, which the edit does not return; the ids present
        // before the edit let the added row be found by difference after it finishes.
        val before = annotations.highlights.mapTo(HashSet()) { it.id }
        // A blank text is saved as an empty body, so a note opened for handwriting starts with no
        // text.
        val made = addStickyNote(draft.pageIndex, draft.x, draft.y, text.takeIf { it.isNotBlank() } ?: "")
        // Once saved, open the new note straight to handwriting
        return scope.launch {
            made?.join()
            // If no new row appears after the edit, for example because the edit failed, nothing
            // is opened for writing.
            val added = annotations.highlights.firstOrNull { it.id !in before } ?: return@launch
            stickiesOpeningToWrite = stickiesOpeningToWrite + added.id
            showNote(added.id)
        }
    }

    private fun addStickyNote(pageIndex: Int, x: Float, y: Float, text: String) =
        AnnotationPosition(x.toDouble(), y.toDouble(), x.toDouble(), y.toDouble(), pageIndex + 1).let { position ->
            session.edit { doc -> doc.saveStickyNote(position, text, pageIndex, x, y) }
        }

    val stickyInkAvailable get() = ink.persistent

    /** The handwriting strokes of sticky note [id]. */
    fun stickyStrokes(id: String): List<StoredStroke> {
        // Read so callers refresh when the ink changes
        ink.revision
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return emptyList()
        return ink.noteStrokes(row.id, row.remoteKey)
    }

    fun beginStickyHandwriting(): Boolean =
        Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)

    /** Save handwriting changes on sticky note [id]; false when the note is gone. */
    internal suspend fun writeStickyInk(id: String, added: List<NoteStroke>, erased: Set<String>): Boolean {
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return false
        return session.writeNoteInk(row.id, row.remoteKey, added, erased)
    }

    fun stickyHandwritingUsed() {
        Analytics.featureUsed(Analytics.Feature.STICKY_HANDWRITING, surface = Analytics.Surface.PDF)
    }

    /** Open a note (place its panel). [keepOthers] adds to the open set (stacked panels); null closes all. */
    fun showNote(id: String?, keepOthers: Boolean = AppPrefs.stickyPanelMultiOpen) {
        // Only count opens of a note that isn't already open
        if (id != null && id !in openNoteIds) {
            Analytics.featureUsed(Analytics.Feature.STICKY_PANEL_OPENED, surface = Analytics.Surface.PDF)
        }
        openNoteIds = when {
            id == null -> emptyList()
            // Removing the id before appending moves an already open note to the end, making it
            // the one shown by openNoteId with no duplicate entry.
            keepOthers -> (openNoteIds - id) + id
            else -> listOf(id)
        }
        if (id != null) selectAnnotation(id)
        // An edit in progress on a different note is dropped; reopening the note being edited
        // keeps the edit.
        if (noteEdit?.first != id) noteEdit = null
    }

    /** Close one panel without touching the others. */
    fun closeNote(id: String) {
        openNoteIds = openNoteIds - id
        stickiesOpeningToWrite = stickiesOpeningToWrite - id
        if (noteEdit?.first == id) noteEdit = null
    }

    /**
     * Dismiss the open note. Single-open remembers what was just closed so a
     * press on the same note right after doesn't reopen it — see [toggleNote].
     */
    fun dismissNote() {
        // With several panels open, a dismiss would close all of them, so it is ignored and panels
        // close one at a time through closeNote.
        if (AppPrefs.stickyPanelMultiOpen) return
        openNoteId?.let { noteDismissed = it to System.currentTimeMillis() }
        showNote(null)
    }

    /** A press on a note toggles it: opens it, or closes it if it is open. */
    fun toggleNote(id: String) {
        // A dismiss that closed this same note a moment ago shouldn't be undone by this press
        val justClosed = noteDismissed?.let { it.first == id && System.currentTimeMillis() - it.second < 500 } == true
        noteDismissed = null

        when {
            id in openNoteIds -> closeNote(id)
            // The dismiss already closed the panel, so this press keeps it closed instead of
            // opening the note again.
            justClosed -> showNote(null)
            else -> showNote(id)
        }
    }

    /** Start editing a marker's comment in its panel's single inline field. */
    fun beginEditNote(id: String) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return
        noteEdit = row.id to (MarkupNotes.body(row) ?: "")
    }

    /** Abandon the note edit; a text note's panel closes with it. */
    fun cancelNoteEdit() {
        val id = noteEdit?.first
        noteEdit = null
        // A text note's panel only exists for its edit, so it closes with a cancelled edit.
        if (id != null && kindOf(id) == "text") closeNote(id)
    }

    private fun kindOf(id: String) =
        annotations.highlights.firstOrNull { it.id == id }?.kind

    /**
     * Save a marker's comment. Unchanged text is a no-op, and so is blank text
     * for kinds that keep their body in the text.
     */
    fun confirmNoteEdit(text: String): Job? {
        // The edit ends before any early return, so a no-op or refused save still leaves editing.
        val (id, before) = noteEdit ?: return null
        noteEdit = null
        val kind = kindOf(id)
        // Text notes close their panel when the edit ends
        if (kind == "text") closeNote(id)
        // Comparing with the text from when the edit began avoids saving an untouched comment.
        if (text == before) return null
        // For kinds keeping their body in the text, a blank save would leave an empty annotation,
        // so it is skipped.
        if (text.isBlank() && AnnotationKind.BODY_IN_TEXT.contains(kind)) return null
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        // A markup's note cleared of its text closes its panel
        if (text.isBlank() && noteMarkup(id) != null) closeNote(id)
        return session.edit { doc -> doc.saveNoteEdit(id, text) }
    }

    /** Move a sticky to a dropped position on [pageIndex]; PDF pt, top-left, clamped to the page. */
    fun moveSticky(id: String, pageIndex: Int, point: Offset): Job? {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        HintCenter.featureUsed(HintId.STICKY_MOVE)
        // A page index with no known size cannot be clamped, so the move is dropped.
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        // Clamping keeps a drop past the page edge on the page; on a 612 x 792 page, a drop at
        // (700, -5) becomes (612, 0).
        val x = point.x.coerceIn(0f, size.width.toFloat())
        val y = point.y.coerceIn(0f, size.height.toFloat())
        // The document edit takes the one-based page number.
        return session.edit { doc -> doc.moveSticky(id, pageIndex + 1, x.toDouble(), y.toDouble()) }
    }

    /** The note attached to a markup marker. */
    fun markupNote(markupId: String) =
        MarkupNotes.noteFor(markupId, annotations.highlights)

    /** A marker's note text, for the tooltip and the panel; null when it has none. */
    fun markupNoteText(markupId: String): String? =
        markupNote(markupId)?.comment?.ifBlank { null }

    /** The markup a note belongs to, or null. */
    fun noteMarkup(noteId: String) =
        MarkupNotes.markupFor(noteId, annotations.highlights)

    // ---- Annotations ----------------------------------------------------

    /** Open a note card for a markup, adopting its body when there is one. */
    fun openMarkupNote(markupId: String) {
        // A markup that already has a note just shows it, without the paywall check; only starting
        // a new note is gated.
        if (markupNote(markupId) != null) return showNote(markupId)
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        if (noteMarkup(markupId) == null) return
        setTool(Tool.SELECT)
        showNote(markupId)
        // The edit starts with an empty body, so writeMarkupNote treats a still blank body as
        // unchanged.
        noteEdit = markupId to ""
    }

    /** Save a markup's note body; an unchanged or still blank body is skipped. */
    fun writeMarkupNote(markupId: String, text: String): Job? {
        val current = markupNote(markupId)?.comment.orEmpty()
        // Blank to blank counts as no change, so whitespace alone never writes a note; an
        // unchanged body skips the paywall too.
        if (current == text || (current.isBlank() && text.isBlank())) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return session.edit { model -> model.writeMarkupNote(markupId, text) }
    }

    // ---- Area highlights --------------------------------------------------

    /**
     * Create an area/image highlight from two drag corners; a drag
     * narrower or shorter than two points is dropped.
     */
    fun createAreaHighlight(pageIndex: Int, a: Offset, b: Offset, image: Boolean = false): Job? {
        setTool(Tool.SELECT)
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val left = min(a.x, b.x)
        val right = max(a.x, b.x)
        val bottom = min(a.y, b.y)
        val top = max(a.y, b.y)
        // Both extents are measured after ordering the corners, so a drag in any direction gives
        // non-negative width and height; a 1.5-point sliver is dropped, a 2-point one is kept.
        if (right - left < 2f || top - bottom < 2f) return null
        val page = pageSizes.getOrNull(pageIndex)?.let {
            // The page box is built with top at the page height and bottom at zero, the same
            // bottom-up orientation as the drag rect; an unknown page index passes null.
            RectF(0f, it.height.toFloat(), it.width.toFloat(), 0f)
        }
        val rect = AreaHighlightEdit.areaRect(RectF(left, top, right, bottom), page)
        val color = PALETTE[paletteIndex]
        return createSelected { model ->
            model.saveAreaHighlight(image, rect, pageIndex, color)
        }
    }

    private fun createSelected(add: suspend (AnnotationDocModel) -> Unit) =
        session.edit { model ->
            val before = model.highlights.map { it.id }.toSet()
            add(model)
            // Select the annotation the edit added.
            selectedAnnotationId = model.highlights.firstOrNull { it.id !in before }?.id
        }

    fun editAreaGeometry(id: String, rect: RectF): Job? {
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return session.edit { model -> model.editAreaGeometry(id, rect, row) }
    }

    fun placeFreeTextAt(pageIndex: Int, point: Offset) {
        // Only the text tool places a draft; the tool reverts to select even when the paywall then
        // refuses.
        if (tool != Tool.TEXT) return
        setTool(Tool.SELECT)
        // The paywall gate runs before a draft can exist.
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        val x = point.x
        val y = point.y
        freeTextDraft = FreeTextDraft(pageIndex, x, y)
    }

    fun cancelFreeText() {
        freeTextDraft = null
    }

    /**
     * Create the free-text annotation the draft describes; a blank text
     * or a missing draft discards it.
     */
    fun confirmFreeText(text: String): Job? {
        val draft = freeTextDraft ?: return null
        // The draft is cleared before any check, so a blank text or a paywall refusal still
        // discards it and a second confirm returns null.
        freeTextDraft = null
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val position = AnnotationPosition(
            topLeftX = draft.x.toDouble(), topLeftY = draft.y.toDouble(),
            bottomRightX = draft.x.toDouble(), bottomRightY = draft.y.toDouble(), page = draft.pageIndex + 1,
        )
        val color = PALETTE[paletteIndex]
        return createSelected {
            it.saveFreeText(position, trimmed, draft, color)
        }
    }

    fun editFreeText(id: String) {
        if (kindOf(id) != "text") return
        setTool(Tool.SELECT)
        showNote(id)
        beginEditNote(id)
        // Editing may not have started (beginEditNote can decline), so the note card opened above
        // is closed again rather than left open without an edit.
        if (noteEdit?.first != id) closeNote(id)
    }

    fun moveFreeText(id: String, dx: Float, dy: Float): Job? {
        val row = annotations.highlights.firstOrNull { it.id == id && it.kind == "text" } ?: return null
        val rect = row.pageRects.firstOrNull() ?: return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val position = AnnotationPosition.fromPageRect(
            AnnotationGeometry.moved(rect, dx, dy), row.pageIndex,
        )
        return session.edit { model -> model.moveFreeText(id, position) }
    }

    fun rotateSelectedFreeText(delta: Double): Job? {
        val row = selectedFreeText ?: return null
        // A row without a rotation counts as 0 degrees, so the first rotation by 15 gives 15.
        return setFreeTextRotation(row.id, (row.rotation ?: 0.0) + delta)
    }

    fun resetSelectedFreeTextRotation(): Job? {
        val row = selectedFreeText ?: return null
        return setFreeTextRotation(row.id, 0.0)
    }

    private fun setFreeTextRotation(id: String, degrees: Double): Job? {
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return session.edit { it.setFreeTextRotation(id, degrees) }
    }

    // ---- Undo / redo ------------------------------------------------------

    val canUndo: Boolean get() = session.canUndo

    val canRedo: Boolean get() = session.canRedo

    fun undo(): Job? {
        if (!session.canUndo) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        // Selection is cleared before undo so it cannot point at an annotation the undo removes.
        clearSelection()
        return session.undo()
    }

    fun redo(): Job? {
        if (!session.canRedo) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        clearSelection()
        return session.redo()
    }

    // ---- History (paid) ---------------------------------------------------

    /** The document's change history. */
    val history: List<AnnotationDocModel.HistoryRow> get() = session.annotations.history

    /** Restore the document to a history entry, behind the history-restore paywall. */
    fun restoreFromHistory(entryId: String): Job? {
        // Restoring has its own paywall gate, separate from the annotate gate, and usage is
        // recorded only after it passes.
        if (!Paywall.require(PaywallGate.HISTORY_RESTORE, freeSurface = freeSurface)) return null
        Analytics.featureUsed(Analytics.Feature.HISTORY_RESTORE, surface = Analytics.Surface.PDF)
        return session.edit { it.restoreFromHistory(entryId) }
    }

    /** [keepLocal] true keeps the local version, false takes the remote one. */
    fun resolveConflict(id: String, keepLocal: Boolean): Job? {
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        HintCenter.featureUsed(HintId.SYNC_CONFLICT)
        // The flag is cleared up front and set again only if this resolution fails, so an earlier
        // failure does not linger.
        conflictProblem = false
        return scope.launch {
            val ok = session.resolveConflict(id, keepLocal)
            if (!ok) {
                conflictProblem = true
            } else if (selectedAnnotationId == id) {
                selectedAnnotationId = null
            }
        }
    }

    fun dismissConflictProblem() {
        conflictProblem = false
    }

    // ---- Bookmarks ------------------------------------------------------------

    val bookmarks: Set<Int> get() = session.bookmarks

    /** Toggle the bookmark on [pageIndex] (defaulting to the current page). */
    fun toggleBookmark(pageIndex: Int = currentPage): Job? {
        // With no pages there is nothing to bookmark; otherwise an out-of-range index is clamped,
        // e.g. 12 in a 10-page document becomes 9.
        if (pageCount == 0) return null
        val index = pageIndex.coerceIn(0, pageCount - 1)
        // The bookmark-added event is sent only when the toggle adds a bookmark, not when it
        // removes one.
        if (index !in bookmarks) {
            Analytics.featureUsed(Analytics.Feature.BOOKMARK_ADDED, surface = Analytics.Surface.PDF)
        }
        return session.toggleBookmark(index)
    }

    /**
     * Names the two sides of the split view, the reading pane and the PDF.
     */
    enum class SplitSide {
        READING,
        PDF,
    }

    /** On-demand outline load: the embedded PDF outline, or, when it has none, rows estimated
     *  from the reading list's headings once the reading list is ready. */
    fun loadOutline() {
        val doc = document ?: return
        // A non-null outline, even an empty one, counts as loaded, and a running job is never
        // started twice.
        if (outline != null || outlineJob?.isActive == true) return
        outlineJob = scope.launch {
            // A failed outline read is treated the same as a PDF with no outline.
            val embedded = runCatching { doc.outline() }.getOrDefault(emptyList())
            if (embedded.isNotEmpty()) {
                outline = embedded.map { OutlineRow(it.title, it.pageIndex, it.depth) }
                return@launch
            }
            // No embedded outline: wait for the reading list, then estimate rows from its headings.
            while (readingStatus == ReadingStatus.Loading || readingStatus == ReadingStatus.Idle) {
                // Polls every 100 ms. Any status other than Loading or Idle, including a failure,
                // ends the wait.
                delay(100)
            }
            val headings = readingItems
                .filter { it.type == "heading" && !it.text.isNullOrBlank() }
            // This is true only when rows really are estimated. Setting an empty list still marks
            // the outline as loaded, so later calls do not retry.
            outlineEstimated = headings.isNotEmpty()
            outline = headings.map {
                // Converts the 1-based page and heading level to 0-based values, never below 0.
                OutlineRow(it.text!!.trim(), (it.sourcePage - 1).coerceAtLeast(0), (it.level - 1).coerceAtLeast(0))
            }
        }
    }

    /** PDF page thumbnail rendered at the given width, cached per page and annotation variant.
     *  Null without an open document or when rendering fails. */
    suspend fun thumbnail(pageIndex: Int, widthPx: Int, withoutFileAnnotations: Boolean = false): ImageBitmap? {
        // The key packs the page and the annotation flag; a cached bitmap is reused only at the requested width.
        val key = (pageIndex shl 1) or (if (withoutFileAnnotations) 1 else 0)
        // A cached bitmap counts only at the same width. For example, page 3 with the annotation
        // flag set uses key 7, and a width change re-renders and overwrites that entry.
        synchronized(thumbnails) { thumbnails[key] }?.takeIf { it.width == widthPx }?.let { return it }
        val doc = document ?: return null
        val rendered = runCatching {
            doc.renderThumbnail(pageIndex, widthPx, withoutFileAnnotations)
        }.getOrNull() ?: return null
        // Held under the map's lock because renders for several pages may finish concurrently.
        synchronized(thumbnails) { thumbnails.put(key, rendered) }
        return rendered
    }

    /** Sync the paper session. */
    fun sync(auto: Boolean = false) {
        session.sync(auto)
    }

    val readingSplitShown: Boolean
        get() = mode == Mode.READING && readingSplit && readingSplitRoom && document != null

    fun toggleReadingSplit(): Boolean {
        // Returning false means nothing changed.
        if (document == null || !readingSplitRoom) return false
        // Entering the split from PDF mode switches to Reading and keeps the PDF side focused.
        if (mode == Mode.PDF) {
            toggleMode()
            // If the mode switch did not reach Reading, the split stays as it was but the toggle
            // still reports success.
            if (mode != Mode.READING) return true
            readingSplit = true
            AppPrefs.updateReadingSplitPdf(true)
            splitSide = SplitSide.PDF
            return true
        }
        readingSplit = !readingSplit
        AppPrefs.updateReadingSplitPdf(readingSplit)
        // When the split opens, the PDF side moves to the page the Reading list is showing.
        if (readingSplit) readingTopPage()?.let { scrollTo(it) }
        return true
    }

    /** Called when the split preview is hidden: closes find, resets the tool, draft, note and
     *  selection, and focuses the Reading side. */
    fun readingSplitHidden() {
        if (mode != Mode.READING) return
        find.close()
        setTool(Tool.SELECT)
        stickyDraft = null
        showNote(null)
        clearSelection()
        splitSide = SplitSide.READING
        requestFocus()
    }

    /** The PDF page the Reading list is scrolled to, derived from the topmost visible row that
     *  still shows enough of itself below the viewport start. */
    fun readingTopPage(): Int? {
        val items = readingItems
        if (items.isEmpty() || pageCount == 0) return null
        val layout = readingListState.layoutInfo
        val viewportStart = layout.viewportStartOffset
        val meaningful = layout.visibleItemsInfo.firstOrNull { item ->
            item.index < items.size && item.offset + item.size - viewportStart >= minOf(item.size / 2, TOP_ITEM_MIN_VISIBLE_PX)
        } ?: layout.visibleItemsInfo.firstOrNull { it.index < items.size }
        // With no visible rows, this falls back to the first visible index, which may lie past the
        // list; the next check handles that case.
        val index = meaningful?.index ?: readingListState.firstVisibleItemIndex
        if (index >= items.size) return null
        // Source pages are 1-based. The result is clamped to the document, so page 0 maps to 0 and
        // an oversized page maps to the last page.
        return (items[index].sourcePage - 1).coerceIn(0, pageCount - 1)
    }

    /** Keeps the PDF scrolled to the reading view's top page. */
    suspend fun followReadingWithPdf() {
        snapshotFlow { readingTopPage() }
            .filterNotNull()
            .distinctUntilChanged()
            .drop(1)
            .debounce(READING_FOLLOW_DEBOUNCE_MILLIS)
            .collect { scrollTo(it) }
    }

    /** Whether this paper is on the free surface. */
    val freeSurface: Boolean get() = Paywall.isFreeSurface(paper)

    /** Entering reading mode on an own-library paper ticks the first-steps checklist. */
    private fun noteReadingModeStep() {
        if (paper.isOwnLibraryPaper) FirstStepsChecklist.noteReadingDone()
    }

    /** Flips between PDF and reading mode. */
    fun toggleMode() {
        figureHover.dismiss()
        // Leaving reading mode is never gated. Only entering it passes the paywall check.
        if (mode == Mode.READING) {
            mode = Mode.PDF
            return
        }
        // Reading mode is a paid surface.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.READING_MODE, freeSurface = freeSurface)) return
        HintCenter.featureUsed(HintId.READING_MODE)
        mode = Mode.READING
        sessionModes += "reading"
        noteReadingModeStep()
        find.close()
        // Reading mode always starts with the select tool, and find is closed before that.
        setTool(Tool.SELECT)
        // A load already in progress is left to finish. noteLayoutFingerprint below only acts once
        // the status is Ready.
        if (readingStatus == ReadingStatus.Idle || readingStatus == ReadingStatus.Failed) loadStructure()
        noteLayoutFingerprint()
    }

    /** Notes this paper's PDF-layout fingerprint once, when reading mode is ready. */
    private fun noteLayoutFingerprint() {
        // Runs from both toggleMode and the end of loadStructure. Whichever call finds reading
        // mode Ready first records the fingerprint, and only once per paper.
        if (fingerprintNoted || mode != Mode.READING || readingStatus != ReadingStatus.Ready) return
        val doc = document ?: return
        val envelope = readingEnvelope ?: return
        // The flag is set before the background work starts, so a failed or skipped recording is
        // not retried.
        fingerprintNoted = true
        scope.launch(BackgroundWork.context) {
            // Fails open: a failed recording is not retried.
            noteLayoutFingerprint(doc, envelope)
        }
    }

    /** Loads the reading structure in the background and publishes its figures. */
    private fun loadStructure() {
        val doc = document ?: return
        // A load already running is not started twice. A Ready structure is never rebuilt, so only
        // Idle or Failed states reload.
        if (structureJob?.isActive == true) return
        if (readingStatus == ReadingStatus.Ready) return
        readingStatus = ReadingStatus.Loading
        structureJob = scope.launch {
            try {
                val loaded = withContext(BackgroundWork.context) { loadLoadedStructure(doc) }
                // Results are assigned together only after the whole background build succeeds. A
                // failure part-way leaves the earlier reading data in place.
                readingEnvelope = loaded.envelope
                readingAnchors = loaded.anchors
                readingSources = loaded.sources
                readingItems = loaded.items
                mentions = loaded.mentions
                astSlotFigures = loaded.slotFigures
                readingNoteIds = loaded.noteIds
                structureMentions = loaded.structureMentions
                if (publishFigures()) figurePinned()
                readingStatus = ReadingStatus.Ready
                noteLayoutFingerprint()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope is not reported as a failed
                // structure load or counted in analytics.
                throw e
            } catch (e: Exception) {
                Log.w("BradaniaReader", "structure failed: ${e::class.simpleName}")
                readingStatus = ReadingStatus.Failed
                // Unavailability is reported only while the user is in reading mode. A failure
                // after switching back to PDF is only logged.
                if (mode == Mode.READING) {
                    val refusal = ReadingRefusal.structure(e, pageCount)
                    Analytics.readingModeUnavailable(
                        stage = "ast",
                        pageBand = UsageMeter.Band.pages(pageCount),
                        source = "pdfium",
                        textLayer = refusal.textLayer,
                        reason = refusal.reason,
                    )
                }
                // Without a structure there are no structure figures.
                astSlotFigures = emptyList()
                structureMentions = emptyList()
                if (publishFigures()) figurePinned()
            }
            // Anchors settle only after a successful load, and after the figures have been
            // published.
            if (readingStatus == ReadingStatus.Ready) settleAnchors()
        }
    }

    /** The reading structure cache directory. */
    internal val structureCacheDir: File get() = File(context.cacheDir, "reading")

    /** Stamps this paper's pages against the structure cache once the structure load has finished. */
    internal suspend fun structureStampPages(): ReadingAstCache.StampPages? {
        // Waits for any in-flight structure load so the stamp sees the cache that load writes.
        // With no load ever started this returns at once.
        structureJob?.join()
        return ReadingAstCache.stampPages(paper.fileId, paper.file, structureCacheDir)
    }

    /** Merges the structure figures with the recognized ones and hands them to the figure
     * slot, returning what the slot's adopt reports. */
    private suspend fun publishFigures(): Boolean = figuresLock.withLock {
        // Null means no structure load has completed yet. Publishing waits for it, so recognition
        // alone never reaches the slot.
        val structure = astSlotFigures ?: return@withLock false
        // A null result keeps the last recognized figures instead of clearing them.
        recognizedFigures()?.let { recognizedSlotFigures = it }
        figureSlot.adopt(
            OcrFigureCaptions.merged(
                astCaptions = structure,
                recognized = recognizedSlotFigures,
                page = { it.pageIndex },
                text = { it.caption },
            ),
        )
    }

    /** Republishes the figures once recognition has finished. */
    private fun refreshFiguresAfterRecognition() {
        // Skips work after close, and skips it before the first structure publish, which picks up
        // the recognized figures itself.
        if (astSlotFigures == null || closed) return
        scope.launch { if (publishFigures()) figurePinned() }
    }

    /**
     * SupervisorJob keeps one failed child, such as an anchor settle or a render, from cancelling
     * the scope and every other job the reader runs.
     */

    /** Figure captions recognised from the OCR layer; null without a document or layer, or on failure. */
    private suspend fun recognizedFigures(): List<SlotFigure>? {
        val doc = document ?: return null
        val layer = ocr.layer() ?: return null
        return try {
            val found = withContext(BackgroundWork.context) {
                OcrFigureCaptions.load(ocr.key, layer, paper.file.length()) { page ->
                    recognizedFigure(doc, page)
                }
            }
            found.captions.map { SlotFigures.recognized(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("BradaniaReader", "recognised captions failed: ${e::class.simpleName}")
            null
        }
    }

    /** Settles anchors for the open document; the work stops once the document changes or the reader closes. */
    fun settleAnchors(force: Boolean = false): Job? {
        val doc = document ?: return null
        if (readingStatus != ReadingStatus.Ready) return null
        return scope.launch {
            // The predicate is checked against the document captured at launch; once another
            // document opens or the reader closes, the settle sees false and stops.
            session.settleAnchors(doc, { document === doc && !closed }, force)
        }.also { anchorJob = it }
    }

    /** Whether the current [cache] draws the file's own annotations. */
    private var cacheShowsFileAnnotations = true

    /** Rebuilds the page cache when the file's own annotations are shown or hidden. */
    private fun enableFileAnnotations(doc: OpenPdfDocument, show: Boolean) {
        val current = cache ?: return
        // Only while this document is still open, and only on an actual change.
        if (document !== doc || closed || cacheShowsFileAnnotations == show) return
        cacheShowsFileAnnotations = show
        cache = PageRenderCache(doc, scope, hideEmbeddedAnnotations = !show)
        // The old cache is evicted only after the replacement is installed.
        current.evictAll()
    }

    private fun followFileAnnotations(doc: OpenPdfDocument) {
        // Cancelling the earlier watch first keeps a previous document from still receiving
        // annotation toggles after the new one is followed.
        fileAnnotationsWatch?.cancel()
        fileAnnotationsWatch = scope.launch {
            // distinctUntilChanged means the setting is applied once per actual change, not on
            // every snapshot that reads it.
            snapshotFlow { AppPrefs.showsFileAnnotations }
                .distinctUntilChanged()
                .collect { show ->
                    enableFileAnnotations(doc, show)
                }
        }
    }

    // ── Crop / zoom rendering ──

    /**
     * Renders [region] (a page-point [RectF]) of page [pageIndex] at [pxPerPoint];
     * returns `null` without a document or for an unknown page.
     */
    suspend fun renderRegion(pageIndex: Int, region: RectF, pxPerPoint: Float): ImageBitmap? {
        val doc = document ?: return null
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        return RegionRender.render(doc, pageIndex, region, pxPerPoint, size.height.toFloat())
    }

    suspend fun inlineMathMask(pageIndex: Int, box: RectF, pxPerPoint: Float): ImageBitmap? {
        val bucket = InlineMath.maskScaleBucket(pxPerPoint)
        val key = InlineMath.maskCacheKey(
            pageIndex, box.left, box.top, box.right, box.bottom, bucket)
        // The cache is read and written under its own lock because the suspend call may resume on
        // another thread; two callers missing together both render, and the last write wins.
        synchronized(inlineMathMasks) { inlineMathMasks[key] }?.let { return it }
        val doc = document ?: return null
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        // The region is rendered at the bucketed scale, not the exact pxPerPoint, so nearby zoom
        // levels share one cached mask.
        val rendered = RegionRender.render(
            doc, pageIndex, box, bucket, size.height.toFloat(), 0f) ?: return null
        return withContext(Dispatchers.Default) { inlineMathMask(rendered) }
            .also { synchronized(inlineMathMasks) { inlineMathMasks[key] = it } }
    }

    /** The measured width of the space the figure slot may claim; null until laid out. */
    private val figureSlotPaneWidthState:
        MutableState<Float?> = mutableStateOf<Float?>(null)

    /** Whether the bare pane width fits the figure slot; true until laid out. */
    val figureSlotOffered: Boolean
        get() {
            // Before the first layout there is no width, so the slot is offered rather than
            // hidden.
            val width = figureSlotPaneWidth ?: return true
            return FigureSlotLayout.fits(width)
        }

    /**
     * A pinned figure is shown while a document is open and the room left
     * beside the sidebar still fits the slot; true until laid out.
     */
    val figureSlotShown: Boolean
        get() = figureSlot.pinned != null &&
            document != null &&
            (figureSlotPaneWidth?.let { width ->
                FigureSlotLayout.fits(FigureSlotLayout.room(width, sidebarVisible))
            } ?: true)

    fun pinFigure(captionId: String): Boolean {
        // A pin that fails leaves figurePinned uncalled and returns false.
        if (!figureSlot.pin(captionId)) return false
        figurePinned()
        return true
    }

    val contextFigure: SlotFigure? get() = contextFigureId?.let { figureSlot.figure(it) }

    /** The figure under [point] on the page, found by its mention or by its region or caption area. */
    fun figureAt(pageIndex: Int, point: Offset): SlotFigure? {
        // Mention at point
        mentions[pageIndex]?.firstOrNull { it.rect.containsPagePoint(point) }?.let { mention ->
            figureSlot.figure(mention.captionId)?.let { return it }
        }
        // Otherwise a figure whose region or caption area holds the point
        return figureSlot.figures.firstOrNull { figure ->
            figure.pageIndex == pageIndex &&
                (figure.region?.containsPagePoint(point) == true ||
                    figure.captionArea?.containsPagePoint(point) == true)
        }
    }

    val structureRows: List<StructureRow>? get() = structures.rows

    val structureLookupFailed: Boolean get() = structures.lookupFailed

    fun dismissStructureNotice() {
        structureNotice = null
    }

    fun loadStructuresIfNeeded() {
        structures.loadIfNeeded()
    }

    fun noteStructureListShown() {
        structures.noteListShown()
    }

    fun structuresNamedBy(figure: SlotFigure): List<StructureMention.Hit> =
        StructureMention.detect(figure.caption)

    fun openStructure(kind: StructureMention.Kind, id: String, confirmed: Boolean, via: Analytics.Via?) {
        structures.open(kind, id, confirmed, via, ::openStructurePageNoting, ::noteStructureNotFound)
    }

    fun openStructureForSelection(text: String, via: Analytics.Via?) {
        structures.openForSelection(text, via, ::openStructurePageNoting, ::noteStructureNotFound)
    }

    /** Opens the structure page; false when opening it threw. */
    private fun openStructurePageNoting(url: String): Boolean =
        runCatching { openStructurePage(url) }.isSuccess

    private fun noteStructureNotFound() {
        structureNotice = "reader.structures.not_found"
    }

    /** Id of the figure or table a reading item can pin to the figure slot, or null. */
    fun pinnableFigureId(item: ReadingItem): String? = when {
        item.type != "figure" && item.type != "table" -> null
        !figureSlotOffered -> null
        else -> {
            // The caption block id takes priority over the source block id; the same rule is used
            // when jumping to a figure in the reading column.
            val id = item.captionBlockId ?: item.sourceBlockId
            id.takeIf { figureSlot.contains(id) }
        }
    }

    /** Renders the figure's region, or the whole page when the figure has no region. */
    suspend fun renderFigure(figure: SlotFigure, density: Float): ImageBitmap? {
        // A figure without a region falls back to a whole-page thumbnail 1400 px wide at density
        // 1; a null document gives null.
        val bounds = figure.region ?: return document?.renderThumbnail(
            figure.pageIndex,
            widthPx = (FIGURE_RENDER_WIDTH_DP * density).toInt(),
        )
        // The width is floored at 1 point so a zero-width region cannot divide by zero.
        val width = abs(bounds.right - bounds.left).coerceAtLeast(1f)
        // Aims at about 1400 px across, clamped to 1x to 8x. A 350-point region gives 4x, so 8x at
        // density 2; a 100-point region would need 14x and is capped at 8x.
        val pxPerPoint = (FIGURE_RENDER_WIDTH_DP / width).coerceIn(1f, FIGURE_MAX_SCALE) * density
        return renderRegion(figure.pageIndex, bounds, pxPerPoint)
    }

    /** Counts a pinned figure and notes the feature as used. */
    private fun figurePinned() {
        sessionFigurePins++
        UsageMeter.figurePinned()
        HintCenter.featureUsed(HintId.FIGURE_PANEL)
        HintCenter.featureUsed(HintId.READING_MODE_FIGURES)
        // Hide the sidebar when the figure panel would not fit beside it
        val paneWidth = figureSlotPaneWidth ?: return
        // The sidebar is hidden only when the pane is known and the figure would not fit beside
        // it; it is never shown again from here.
        if (sidebarVisible && !FigureSlotLayout.fits(FigureSlotLayout.room(paneWidth, sidebar = true))) {
            sidebarVisible = false
        }
    }

    fun toggleFigureSlot() {
        if (document == null) return
        when {
            // The toggle undoes the nearest state first: a pending open is cancelled, then a
            // pinned figure is unpinned, and only when neither holds does it try to open.
            figureSlot.pendingPage != null -> figureSlot.cancelPending()
            figureSlot.pinnedId != null -> figureSlot.unpin()
            !figureSlotOffered -> figureSlot.notice = FigureSlot.Notice.NO_ROOM
            else -> {
                // In reading mode the search starts from the page at the top of the reading
                // column, falling back to the current PDF page.
                val from = if (mode == Mode.READING) readingTopPage() else null
                // Compared with true, so a null or false result counts as not opened and is not
                // metered.
                if (figureSlot.openNear(from ?: currentPage) == true) {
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
     * Shows the figure: in the reading column when reading and not [onPages], otherwise on its
     * page in the PDF.
     */
    fun jumpToFigure(figure: SlotFigure, onPages: Boolean = false) {
        if (document == null) return
        // Only a ready reading column can take the scroll; while it is loading or has failed, the
        // jump goes to the PDF page instead.
        if (!onPages && mode == Mode.READING && readingStatus == ReadingStatus.Ready) {
            val caption = readingItems.indexOfFirst {
                (it.type == "figure" || it.type == "table") &&
                    (it.captionBlockId ?: it.sourceBlockId) == figure.id
            }
            // With no item for this figure, the first item from the figure's page on is used;
            // sourcePage counts from 1 while pageIndex counts from 0, hence the +1. For a figure
            // at pageIndex 4 this is the first item with sourcePage 5 or later.
            val sibling = if (caption >= 0) caption else readingItems.indexOfFirst {
                it.sourcePage >= figure.pageIndex + 1
            }
            if (sibling >= 0) {
                noteJumpOrigin(reading = true, kind = JumpKind.FIGURE)
                readingListState.requestScrollToItem(sibling)
                return
            }
            // no matching item: fall through to the paper.
        }
        // The mode is left alone when the split already shows the pages beside the reading column;
        // otherwise the view switches to PDF so the scroll is visible.
        if (mode != Mode.PDF && !readingSplitShown) mode = Mode.PDF
        noteJumpOrigin(reading = false, kind = JumpKind.FIGURE)
        scrollTo(figure.pageIndex, figure.top)
    }

    /**
     * Jumps to the figure the mention names when it is known, otherwise to the mention's target
     * region in the PDF.
     */
    fun jumpToMention(mention: FigureMention) {
        figureSlot.figure(mention.captionId)?.let {
            // onPages is set so a mention, which always sits on the pages, lands on the figure's
            // page and never moves the reading column.
            jumpToFigure(it, onPages = true)
            return
        }
        noteJumpOrigin(reading = false, kind = JumpKind.FIGURE)
        // The larger of top and bottom is used so the result does not depend on which edge the
        // rect stores as top; this assumes page coordinates where a larger value is higher on the
        // page.
        scrollTo(mention.targetPage, max(mention.targetRegion.top, mention.targetRegion.bottom))
    }

    /** Whether the guide may offer to translate [quote]. */
    private fun quoteTranslatorAllowed(quote: String): Boolean =
        ReadingGuide.offersQuoteTranslation(
            selectionTranslationOffered = ReadingTranslationGate.missing() == null,
            target = TranslationTarget.translating?.code,
            quoteLanguage = TranslationSourceLanguage.detect(quote, readingGuide?.context?.paperLanguage ?: "en"),
        )

    /** Translates [quote] when selection translation is started for this paper; otherwise declines. */
    private fun quoteTranslatorRun(
        quote: String,
        done: (ReadingGuideSession.QuoteTranslator.Outcome) -> Unit,
    ) {
        val target = TranslationTarget.translating
        val answer = ReadingTranslationGate.ask(paper).selectionAnswer
        if (target != null && answer == SelectionTranslationState.Answer.START) {
            scope.launch {
                val outcome = translateGuideQuote(quote, target)
                // done runs once on the main thread after the run ends; a blank or failed
                // translation arrives as Failed.
                withContext(Dispatchers.Main.immediate) { done(outcome) }
            }
        } else {
            // Declined is reported at once, without starting any work, when no target is set or
            // the paper has not started selection translation.
            done(ReadingGuideSession.QuoteTranslator.Outcome.Declined)
        }
    }

    /** The rect of [h] hit by [point]; free text is hit by its own shape. */
    private fun hitRect(point: Offset, h: StoredHighlight): RectF? =
        if (h.kind != "text") {
            // A tolerance of 1 is passed so thin highlight rects can still be hit.
            h.pageRects.firstOrNull { it.containsPagePoint(point, 1f) }
        } else {
            // Free text is hit by its own shape, but its first rect is what gets returned.
            h.pageRects.firstOrNull()?.takeIf { AnnotationGeometry.hitsFreeText(h, point) }
        }

    /** Scrolls to a text search hit. */
    private fun scrollToSearchHit(hit: OpenPdfDocument.SearchHit) {
        // Lands on the highest edge of any hit rect and the left edge of the first one; an empty
        // rect list leaves both null and scrollTo keeps its default position.
        scrollTo(hit.pageIndex, hit.rects.maxOfOrNull { max(it.top, it.bottom) }, hit.rects.firstOrNull()?.left)
    }

    /** Scrolls to a found note and shows it. */
    private fun scrollToFoundNote(note: StoredHighlight) {
        scrollTo(note.pageIndex, note.pageRects.firstOrNull()?.let { max(it.top, it.bottom) })
        // The note is shown without keeping other open notes.
        showNote(note.id, false)
    }

    /** Scrolls to a found ink stroke. */
    private fun scrollToInkHit(hit: InkPageIndex.Hit) {
        scrollTo(hit.displayPage, inkFrames(hit).maxOfOrNull { max(it.top, it.bottom) })
    }

    /** A lightweight origin marker for jump-back history. */
    data class JumpOrigin(
        val reading: Boolean,
        val itemIndex: Int,
        val scrollOffset: Int,
        val kind: JumpKind = JumpKind.REFERENCE,
    )

    /** A freetext annotation awaiting inline editing at a page position. */
    data class FreeTextDraft(val pageIndex: Int, val x: Float, val y: Float)

    /** One resolved PDF outline row. */
    data class OutlineRow(
        val title: String,
        val pageIndex: Int,
        val depth: Int,
    )

    internal class LoadedStructure(
        val items: List<ReadingItem>,
        val sources: Map<String, SourceBlock>,
        val mentions: Map<Int, List<FigureMention>>,
        val slotFigures: List<SlotFigure>,
        val noteIds: Set<String>,
        // The anchor registry; null when anchors are unavailable.
        val anchors: AnchorDocument?,
        val envelope: String,
        val structureMentions: List<StructureMention>,
    )

    /**
     * Two reveals of the same block, page and range are still unequal while their serials differ.
     */
    data class ReadingReveal(
        val blockId: String?,
        val page: Int,
        val range: IntRange?,
        val annotationId: String?,
        // Distinguishes repeat targets; without it setting the same id twice is a no-op.
        val serial: Long,
    )

    /**
     * Loading state of the reading pane: [Idle], [Loading], [Ready] or [Failed].
     */
    sealed class ReadingStatus {
        object Idle : ReadingStatus()
        object Loading : ReadingStatus()
        object Ready : ReadingStatus()
        object Failed : ReadingStatus()
    }

    /**
     * A request to scroll to a position on a page. [serial] tells apart otherwise equal requests.
     */
    data class ScrollRequest(
        val pageIndex: Int,
        val pageY: Float?,
        val serial: Long,
        val pageX: Float? = null,
        val keepIfVisible: Boolean = false,
        val asCurrent: Boolean = false,
    )

    /** Selected text on a page: its character [range], the [text] and its on-page [rects]. */
    data class Selection(
        val pageIndex: Int,
        val range: IntRange,
        val text: String,
        val rects: List<RectF>,
        val recognized: Boolean = false,
    )

    /** Rectangles shown on a page; [lit] controls whether they are highlighted. */
    data class ShownTarget(
        val pageIndex: Int,
        val rects: List<RectF>,
        val lit: Boolean = true,
    )

    /** Position of a sticky note that is being placed. */
    data class StickyDraft(
        val pageIndex: Int,
        val x: Float,
        val y: Float,
    )

    /**
     * State of the sync: [Idle], [Running], [Locked], [Waiting] on a [Waiting.kind],
     * [Done] with its push-failure count, or [Failed] with a reason.
     */
    sealed class SyncStatus {
        /** The paper has no sync backend (a local file). */
        object Unsupported : SyncStatus()
        object Idle : SyncStatus()
        object Running : SyncStatus()
        object Locked : SyncStatus()

        /**
         * Holds the SyncFailureKind that keeps the sync waiting, so a change of kind makes a
         * different, unequal status.
         */
        data class Waiting(val kind: com.bradania.zotero.sync.SyncFailureKind) : SyncStatus()
        /**
         * pushFailures counts pushes that failed in a finished sync; zero means every push went
         * through.
         */
        data class Done(val pushFailures: Int) : SyncStatus()

        data class Failed(val reason: Analytics.FailureReason) : SyncStatus()
    }
}
