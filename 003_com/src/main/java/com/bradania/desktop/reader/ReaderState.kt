package com.bradania.desktop.reader

import android.content.Context
import android.util.Size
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
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.export.HandOffJobs
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationFilter
import com.bradania.mendeley.annotations.HighlightFamily
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.ReadingTally
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PageRenderCache
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ReaderState(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
) {
    enum class Mode { PDF, READING }

    enum class SplitSide { READING, PDF }

    enum class Tool { SELECT, STICKY, AREA, PEN, ERASER, MARKER }

    private val context: Context = DesktopPlatform.context

    /**
     * One session is acquired per reader for this paper, and annotations are read through it, so
     * every view of the paper shares the same annotation model.
     */
    val session: PaperSession = PaperSessions.acquire(paper)
    private val sessionStartedAt = System.currentTimeMillis()
    /**
     * Starts with "pdf" because every reader opens in Mode.PDF. Being a set, a mode is counted
     * once however often it is revisited.
     */
    private val sessionModes = mutableSetOf("pdf")
    private var sessionSearches = 0
    private var sessionFigurePins = 0
    private val sessionTally = ReadingTally()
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
    var mode by mutableStateOf(Mode.PDF)
        private set
    val listState = LazyListState()
    val crossState = ScrollState(0)

    private var selection by mutableStateOf<PdfSelection?>(null)
    private var selectedAnnotationId by mutableStateOf<String?>(null)
    private var paletteIndex by mutableIntStateOf(0)

    private var readingStatus by mutableStateOf<ReadingStatus>(ReadingStatus.Idle)
    private var readingItems by mutableStateOf<List<ReadingItem>>(emptyList())
    private var readingSources by mutableStateOf<Map<String, ReadingSource>>(emptyMap())
    private var readingAstJson by mutableStateOf<String?>(null)

    private val readingListState = LazyListState()
    private var mentions by mutableStateOf<Map<String, Mention>>(emptyMap())

    private val citations = PaperCitations()
    private val citationHover = CitationHoverState(scope)
    private val figureSlot = FigureSlot()
    private val figureHover = FigureHoverState(scope)
    private var structureJob: Job? = null
    private var translationEngine by mutableStateOf<TranslationEngine?>(null)
    private var translationPaintSource by mutableStateOf<TranslationPaintSource?>(null)
    private var selectionJob: Job? = null

    private var closed = false
    /**
     * This is a zero-based page index, so the first page is 0.
     */
    var currentPage by mutableIntStateOf(0)
        private set
    private var pageFlow: PageFlow? = null
    private var scrollRequest by mutableStateOf<ScrollRequest?>(null)
    /**
     * Increases with each scroll request so that two requests to the same target still differ.
     */
    private var scrollSerial = 0L

    private var sidebarShown by mutableStateOf(false)
    private var sidebarTabShown by mutableStateOf(SidebarTab.ANNOTATIONS)
    private var annotationFilter by mutableStateOf(AnnotationFilter())
    private var focusRequests by mutableLongStateOf(0L)

    /**
     * The finder reads document, page count and current page through lambdas, so each search sees
     * the values at call time rather than the ones present when this state was built.
     */
    private val find = FindModel(
        scope = scope,
        document = { document },
        pageCount = { pageCount },
        currentPage = { currentPage },
        onSearchHit = { hit: OpenPdfDocument.SearchHit -> findSearchHitResult(hit) },
        annotationHighlights = { annotations.highlights },
        onNote = { note: StoredHighlight -> findNoteResult(note) },
        stickyFilter = { AppPrefs.findStickyOnly },
        ink = { inkSearch() },
        onInk = { hit: InkPageIndex.Hit -> findInkResult(hit) },
        fallback = FindFallback(this),
    )

    private var positionSettled by mutableStateOf(false)
    private var recordsPosition = true
    private var dwellJob: Job? = null

    private var jumpOrigin by mutableStateOf<Int?>(null)
    private var shownTarget by mutableStateOf<ShownTarget?>(null)
    private var shownTargetJob: Job? = null
    private var readingReveal by mutableStateOf<ReadingReveal?>(null)
    /**
     * Holds a pair of ints. It is plain state, so changing it does not recompose.
     */
    private var anchor: Pair<Int, Int>? = null

    /**
     * Built on first use only. The surface lambda is evaluated each time it is called, so cards
     * made after a mode switch are attributed to the current mode.
     */
    private val paperCardMaker: Lazy<PaperCardMaker> = lazy {
        com.bradania.desktop.ai.paperCardMaker {
            if (mode == Mode.READING) Analytics.Surface.READING else Analytics.Surface.PDF
        }
    }

    private var similar by mutableStateOf<SimilarState?>(null)
    private var similarFailed by mutableStateOf(false)

    private var noteBeside by mutableStateOf<NoteBeside?>(null)
    private var noteSent by mutableStateOf<NoteSent?>(null)

    private var markupNotice by mutableStateOf<MarkupNotice?>(null)

    private var armedTool by mutableStateOf(Tool.SELECT)

    private var markerOutcome by mutableStateOf<MarkerOutcome?>(null)

    private var hidden by mutableStateOf<Set<String>>(emptySet())

    private var stickyDraft by mutableStateOf<StickyDraft?>(null)

    private var openNoteIds by mutableStateOf<List<String>>(emptyList())

    private var noteEdit by mutableStateOf<NoteEditRequest?>(null)
    /**
     * Pairs a note id with a long value, recording which note was dismissed.
     */
    private var noteDismissed: Pair<String, Long>? = null
    private var conflictProblem by mutableStateOf(false)

    private var outline by mutableStateOf<List<OutlineEntry>?>(null)
    private var outlineEstimated by mutableStateOf(false)
    private var outlineJob: Job? = null

    /** Most recently used page thumbnails, capped at [THUMBNAIL_CACHE] entries. */
    private val thumbnails = object : LinkedHashMap<Int, ImageBitmap>(16, 0.75f, true) {
        // Called after each insertion. Returning true drops the least recently accessed page once
        // the map holds more than THUMBNAIL_CACHE entries, so it never keeps more than 48
        // thumbnails.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ImageBitmap>?): Boolean =
            size > THUMBNAIL_CACHE
    }

    private var readingSplit by mutableStateOf(AppPrefs.readingSplitPdf)
    private var readingSplitRoom by mutableStateOf(true)
    private var splitSide by mutableStateOf(SplitSide.READING)
    private val INK_FRAME_PAD = 3f
    /**
     * Marked volatile so a write from one thread is visible to reads from other threads.
     */
    @Volatile
    private var anchorJob: Job? = null
    private var archiveWatch: Job? = null

    private val inlineMathMasks = object : HashMap<String, ImageBitmap>() {}

    private var figureSlotPaneWidth by mutableStateOf<Float?>(null)
    private var contextFigureId by mutableStateOf<String?>(null)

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
        private val PALETTE: List<Triple<Int, Int, Int>> = HighlightFamily.entries.map {
            // Splits a packed 0xRRGGBB value into its channels, with the top byte ignored;
            // 0x3366CC gives (0x33, 0x66, 0xCC), which is (51, 102, 204).
            Triple(it.rgb shr 16 and 0xff, it.rgb shr 8 and 0xff, it.rgb and 0xff)
        }
    }
}
