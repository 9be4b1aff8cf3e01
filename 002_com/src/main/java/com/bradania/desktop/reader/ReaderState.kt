package com.bradania.desktop.reader

import android.content.Context
import android.util.LruCache
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.export.HandOffJobs
import com.bradania.desktop.ocr.OcrSelection
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.PaperCardMaker
import com.bradania.zotero.annotations.AnchorDocument
import com.bradania.zotero.annotations.HighlightFamily
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.reader.StructureRequest
import com.bradania.zotero.reader.StructureResponse
import com.bradania.zotero.reader.StructureSection
import com.bradania.zotero.reading.StructureMention
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The reader screen's state holder.
 */
internal class ReaderState(
    private val paper: OpenPaper,
    internal val scope: CoroutineScope,
    private val structureFetch: suspend (StructureRequest) -> StructureResponse,
    private val openStructurePage: (String) -> Unit,
    private val context: Context,
) {
    /**
     * Opened eagerly with the holder, so every later field, including the structure section, can
     * rely on a live session.
     */
    private val session: PaperSession = PaperSession.open(paper.file, context)
    /** When this stint in the paper began. */
    private val sessionStartedAt = PerfClock.nowMillis()
    /** The reading modes touched so far. */
    private val sessionModes = mutableSetOf<String>()
    /** How often search was opened this session. */
    private var sessionSearches = 0
    /** Figure pins created this session. */
    private var sessionFigurePins = 0
    /** The tally the session's reading report is built from. */
    private val sessionTally = ReadingTally(
        readingId = paper.readingId,
        paperId = paper.id,
    )
    /**
     * Keeps the open event from being reported more than once per session.
     */
    private var openReported = false
    /** The export hand-off jobs. */
    private val handOff = HandOffJobs()

    // Document, page-size and cache state.
    private var document by mutableStateOf<PdfDocument?>(null)
    /**
     * Empty until the document opens; page lookups have nothing to size before then.
     */
    private var pageSizes by mutableStateOf<List<PageSize>>(emptyList())
    /**
     * Set when opening fails, as distinct from still loading, where the document is also null.
     */
    private var openFailed by mutableStateOf(false)

    // Password state when the paper is locked.
    private var passwordRequired by mutableStateOf<String?>(null)
    /**
     * Set when a supplied password was rejected, so the prompt can say so instead of asking
     * afresh.
     */
    private var passwordWrong by mutableStateOf(false)
    /**
     * True while an unlock attempt runs, to keep a second attempt from starting over it.
     */
    private var unlocking by mutableStateOf(false)

    // The page labels, in page order.
    private var pageLabels by mutableStateOf<List<String>>(emptyList())

    // The tile cache, when there is one.
    private var cache by mutableStateOf<TileCache?>(null)

    // View state: the zoom, the reading mode, panning, and the text selection.
    private var zoom by mutableStateOf(Viewport.DEFAULT_ZOOM)
    private var mode by mutableStateOf(ViewMode.Paginated)
    /**
     * Lists pages for the scrolling reading mode.
     */
    private val listState = LazyListState()
    /**
     * Tracks the cross-axis scroll, separate from the page list.
     */
    private val crossState = ScrollState(0)
    private var selection by mutableStateOf<ReaderSelection?>(null)
    private var selectedAnnotationId by mutableStateOf<Long?>(null)

    /**
     * Indexes into the palette; zero picks the first highlight family.
     */
    private var paletteIndex by mutableIntStateOf(0)

    // The reading panel's state.
    private var readingStatus by mutableStateOf<ReadingCardStatus?>(null)
    private var readingItems by mutableStateOf<List<ClaimItem>>(emptyList())
    /**
     * Plain fields, not observed state: changing them alone does not redraw the panel.
     */
    private var readingAnchors: AnchorDocument? = null
    private var readingEnvelope: String? = null
    private var readingSources by mutableStateOf<List<SourceGroup>>(emptyList())
    private var readingNoteIds by mutableStateOf<Set<String>>(emptySet())
    /** The reading list's own scroll state. */
    private val readingListState = LazyListState()

    // Mentions, citations and figures.
    private var mentions by mutableStateOf<List<Mention>>(emptyList())
    /**
     * Built from the mentions list as it stands at construction, which is empty; later
     * reassignments of mentions are not passed on here.
     */
    private val citations = PaperCitations(mentions)
    /** The citation the pointer is sitting on. */
    private val citationHover = CitationHoverState(scope)
    /** Where a pinned figure sits. */
    private val figureSlot = FigureSlot()
    /** The figure the pointer is sitting on. */
    private val figureHover = FigureHoverState(scope)
    /** The running structure pass. */
    private var structureJob: Job? = null

    /** Reports a translation run once. */
    private val translationRan = Analytics.TranslationRanOnce()
    private var translationEngine by mutableStateOf<Engine?>(null)

    /** Whose rows are painted on screen. */
    private var translationPaintSource by mutableStateOf<String?>(null)
    private val selectionTranslation = SelectionTranslation(scope)
    /**
     * Always null here, so any guide-dependent path finds no session.
     */
    private val readingGuide: ReadingGuideSession? = null
    private val guideFind = ReadingGuideFind(scope)

    /** The running selection job. */
    private var selectionJob: kotlinx.coroutines.Job? = null

    /** True once the reader has been closed. */
    internal var closed = false

    // The page currently shown; -1 until known.
    private var currentPage by mutableIntStateOf(-1)

    // The current page flow.
    private var pageFlow: PageFlow? = null

    // The newest [PageScroller.Command] the UI is to perform.
    private var scrollRequest by mutableStateOf<PageScroller.Command?>(null)

    /** Serial for scroll requests. */
    private var scrollSerial = 0L

    /** The id of the scroll request the view last landed. */
    private var scrollLanded by mutableLongStateOf(PageScroller.NEVER)

    // Whether the side pane is shown.
    private var sidebarShown by mutableStateOf(false)

    /** Which tab the sidebar shows. */
    private var sidebarTabShown by mutableStateOf(SidebarTab.Annotations)
    /**
     * Starts showing every annotation.
     */
    private var annotationFilter by mutableStateOf(AnnotationFilter.ALL)

    /** Focus request counter. */
    private var focusRequests by mutableLongStateOf(0L)

    /** Per-page OCR state. */
    private val ocr = PaperOcr(scope)

    /** The find bar's state. */
    private val find = FindModel(scope)

    /** Whether the reading position has settled. */
    private var positionSettled by mutableStateOf(false)

    /** Whether the reading position is being recorded. */
    private var recordsPosition = false

    /** The page dwell timer. */
    private var dwellJob: kotlinx.coroutines.Job? = null

    /** Where the last back/forward jump was called from. */
    private var jumpOrigin by mutableStateOf<PageAnchor?>(null)

    /** The reference currently on screen. */
    private var shownTarget by mutableStateOf<ShownResult?>(null)

    /**
     * Kept so a newer shown reference can cancel the pending clear of the previous one.
     */
    private var shownTargetJob: kotlinx.coroutines.Job? = null

    private var readingReveal by mutableStateOf<ReadingReveal?>(null)

    /** The text selection anchor. */
    internal var anchor: Pair<Int, Int>? = null

    /** The selection anchor on an OCR page: page and caret. */
    internal var ocrAnchor: Pair<Int, OcrSelection.Caret>? = null

    /** Builds shareable paper cards; created on first use. */
    private val paperCardMaker: Lazy<PaperCardMaker> = lazy { PaperCardMaker() }

    /** Similar papers. */
    private var similar by mutableStateOf<List<SimilarPaper>>(emptyList())
    /**
     * Distinguishes a failed lookup from an empty result, both of which leave the list empty.
     */
    private var similarFailed by mutableStateOf(false)

    private var noteBeside by mutableStateOf<Float?>(null)
    private var noteSent by mutableStateOf(0)

    private var markupNotice by mutableStateOf<Rgb?>(null)

    /** Whether the open page is mostly text over white. Read lazily and kept. */
    private val textUnderStroke by lazy {
        // Evaluated once, on first read, from whatever document and page exist then; a read before
        // the document loads caches false for the life of this holder.
        val doc = document ?: return@lazy false
        val page = currentPage.takeIf { it >= 0 } ?: return@lazy false
        // Any failure measuring or scanning the page counts as not mostly text, rather than
        // failing the caller.
        runCatching {
            val size = doc.pageSize(page)
            doc.textAndWhitespaceIn(page, Rect(0f, 0f, size.width, size.height)) >
                WHITESPACE_TO_TEXT.textFillsPageWhite()
        }.getOrDefault(false)
    }

    /** The tool the next drag draws. Null when browsing. */
    private var armedTool by mutableStateOf<ArmedTool?>(null)

    // The marker tool's outcome.
    private var markerOutcome by mutableStateOf<LineRunPreview?>(null)

    /**
     * Ids of annotations hidden from the page view.
     */
    private var hidden by mutableStateOf<Set<Long>>(emptySet())
    private var landedHighlights by mutableStateOf<Set<Long>>(emptySet())
    private var stickyDraft by mutableStateOf<String?>(null)
    private var openNoteIds by mutableStateOf<Set<Long>>(emptySet())
    private var noteEdit by mutableStateOf<String?>(null)
    private var stickiesOpeningToWrite by mutableStateOf<Set<Long>>(emptySet())
    /**
     * Not observed state, so changing it triggers no recomposition.
     */
    private var noteDismissed: Pair<String, Long>? = null
    private var freeTextDraft by mutableStateOf<String?>(null)
    private var conflictProblem by mutableStateOf<String?>(null)

    // The document outline, and whether it was estimated.
    private var outline by mutableStateOf<List<OutlineItem>>(emptyList())
    private var outlineEstimated by mutableStateOf(false)
    /**
     * Kept so a newer outline pass can cancel the one still running.
     */
    private var outlineJob: Job? = null

    /** Rendered page thumbnails, bounded to [THUMBNAIL_CACHE] entries. */
    private val thumbnails = object : LruCache<Int, ImageBitmap>(THUMBNAIL_CACHE) {}

    private var readingSplit by mutableStateOf(false)
    private var readingSplitRoom by mutableStateOf(false)
    private var splitSide by mutableStateOf(SplitSide.Right)
    /**
     * Padding, in the page's drawing units, around an ink frame.
     */
    private val INK_FRAME_PAD = 4f
    /**
     * Makes the fingerprint note happen at most once per holder.
     */
    private var fingerprintNoted = false

    /** Figures recognized on the page; null until recognition has run. */
    private var astSlotFigures: List<SlotFigure>? = null

    /** The recognized figures the pane paints. */
    private var recognizedSlotFigures: List<SlotFigure> = emptyList()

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
    private var fileAnnotationsWatch: kotlinx.coroutines.Job? = null

    /** Masks for inline math on the page. */
    private val inlineMathMasks = object : InlineMathMasks() {}

    /** The width of the figure pane. */
    private var figureSlotPaneWidth by mutableStateOf(0)

    /** The pinned figure's identity. */
    private var contextFigureId by mutableStateOf<FigureId?>(null)

    /** Structure mentions for this paper; null until loaded. */
    private var structureMentions: List<StructureMention>? = null

    /** Structured reading for this paper. */
    private val structures =
        StructureSection(
            paper = paper,
            scope = scope,
            session = session,
            reading = {
                pageFlow?.reading
                    ?: run {
                        // With no page flow yet and no document loaded, the section gets no
                        // reading at all.
                        val loaded = document ?: return@StructureSection null
                        // Builds a flow from the loaded document on demand; a failure here yields
                        // null instead of propagating.
                        runCatching { loaded.flow() }.getOrNull()?.reading
                    }
            },
            mentions = ::structureMentions,
            fetch = structureFetch,
        )

    /** The structure notice; null when none. */
    private var structureNotice by mutableStateOf<String?>(null)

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
        private val PALETTE: List<Triple<Int, Int, Int>> = HighlightFamily.entries.map { it.triple }
    }
}
