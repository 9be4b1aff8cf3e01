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
import androidx.compose.ui.unit.Dp
import com.bradania.desktop.ai.paperCardMaker
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.export.HandOffJobs
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.PaperCardMaker
import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.PdfiumTextUnderStroke
import com.bradania.zotero.reader.StructureLookup
import com.bradania.zotero.reader.StructureRequest
import com.bradania.zotero.reader.StructureResponse
import com.bradania.zotero.reader.StructureSection
import com.bradania.zotero.reader.okHttpStructureFetch
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Reader-side state for one open paper. Compose-observable fields are written only from inside
 * this class (private setters); callers read them and request changes through methods.
 */
class ReaderState(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
    /**
     * Posts a structure request — injected so a host (or a test) can supply its own HTTP
     * seam; defaults to the OkHttp-backed post.
     */
    private val structureFetch: suspend (StructureRequest) -> StructureResponse =
        okHttpStructureFetch,
    /** Opens a resolved structure target in the viewer — host-supplied. */
    private val openStructurePage: (String) -> Unit = {},
) {
    private val context: Context = DesktopPlatform.context

    /** The paper's read session, acquired from the host-global [PaperSessions] cache. */
    val session = PaperSessions.acquire(paper)

    // Time-on-task for this read session.
    private val sessionStartedAt = System.currentTimeMillis()
    // Modes seen this session; it starts with "pdf" because every session opens in PDF mode.
    private val sessionModes = mutableSetOf("pdf")
    private var sessionSearches = 0
    private val sessionTally = ReadingTally()

    internal val handOff = HandOffJobs(scope)

    fun noteSearched() {
        sessionSearches++
    }

    var document: OpenPdfDocument? by mutableStateOf(null)
        private set

    /** Size of each page, in order — empty until the document has opened. */
    var pageSizes by mutableStateOf<List<Size>>(emptyList())
        private set

    /** Set when the engine could not open the file. */
    var openFailed by mutableStateOf(false)
        private set

    /** Whether the opened paper is an encrypted PDF that still wants a password. */
    var passwordRequired by mutableStateOf(false)
        private set

    /** Whether the last unlock attempt was rejected. */
    var passwordWrong by mutableStateOf(false)
        private set

    /** An unlock is running. */
    var unlocking by mutableStateOf(false)
        private set

    /** The file's page labels — NONE by default. */
    var pageLabels by mutableStateOf(PageLabels.NONE)
        private set

    var cache by mutableStateOf<RenderCache?>(null)
        private set
    var zoom by mutableStateOf<ZoomState?>(null)
        private set
    var mode by mutableStateOf(Mode.PDF)
        private set
    val listState: LazyListState = LazyListState()
    val crossState: ScrollState = ScrollState(0)

    var selection by mutableStateOf<TextSelection?>(null)
        private set
    var selectedAnnotationId by mutableStateOf<String?>(null)
        private set
    private var paletteIndex by mutableIntStateOf(0)

    // State of the Reading view.
    var readingStatus by mutableStateOf<ReadingStatus>(ReadingStatus.Idle)
        private set
    var readingItems by mutableStateOf<List<SavedItem>>(emptyList())
        private set
    var readingSources by mutableStateOf<Map<String, ReadingSource>>(emptyMap())
        private set
    var readingNoteIds by mutableStateOf<Set<String>>(emptySet())
        private set
    val readingListState: LazyListState = LazyListState()

    /** Anchors for the paper's cited works. */
    var mentions by mutableStateOf<Map<String, PaperMention>>(emptyMap())
        private set

    /** The paper's bibliography mapped to its inline-citation markers. */
    val citations = PaperCitations()

    /** The cited-works hover peek. */
    val citationHover = CitationHoverState(scope)

    /** The figure slot, told whether OCR is still recognizing. */
    val figureSlot = FigureSlot { ocr.recognizing }

    /** Hover state for figures. */
    val figureHover = FigureHoverState(scope)

    private var structureJob: Job? = null

    private val translationRan = Analytics.TranslationRanOnce()
    private var translationEngine by mutableStateOf<TranslationEngine?>(null)
    private var translationPaintSource by mutableStateOf<TranslationPaintSource?>(null)
    private val selectionTranslation = SelectionTranslation(scope)

    // Only offered when the edition has the reading guide and its store exists.
    private val readingGuide: ReadingGuideSession? =
        if (BradaniaEdition.current.offersReadingGuide && ReadingGuideStore.shared != null) {
            ReadingGuideSession(
                scope,
                remindsByReadingPlan = BradaniaEdition.current.remindsByReadingPlan,
                persistent = false,
            )
        } else {
            null
        }
    private val guideFind = ReadingGuideFind()

    var currentPage by mutableIntStateOf(0)
        private set
    private var scrollRequest by mutableStateOf<ScrollRequest?>(null)
    private var scrollLanded by mutableLongStateOf(0L)
    var sidebarShown by mutableStateOf(false)
        private set
    var sidebarTabShown by mutableStateOf(SidebarTab.ANNOTATIONS)
        private set
    var annotationFilter by mutableStateOf(AnnotationFilter())
        private set

    /** Bumped to ask the reader to move focus back to the viewport. */
    var focusRequests by mutableLongStateOf(0L)
        private set

    // A counter rather than a flag: each increment is a distinct change that observers react to,
    // even when focus is requested twice in a row.
    fun restoreReaderFocus() {
        focusRequests++
    }

    // The OCR callback reruns the find session and refreshes figures once recognition completes,
    // so hits and figure slots pick up the newly recognized text layer. The password is read
    // lazily from the session, so an unlock that happens later is still seen.
    private val ocr = PaperOcr(paper, scope, { session.pdfPassword }) {
        find.rerun()
        refreshFiguresAfterRecognition()
    }

    /** The active find session. */
    val find = FindModel(
        scope,
        { document },
        { pageCount },
        { currentPage },
        { findSearchHit(it) },
        { annotations.highlights },
        { findHighlight(it) },
        { AppPrefs.findStickyOnly },
        { inkSearch() },
        { findInkHit(it) },
        { ocr.layer() },
        { ocr.status },
        ::restoreReaderFocus,
    )

    // Whether the saved reading position has been applied yet.
    private var positionSettled by mutableStateOf(false)

    /** Whether the current page is recorded as the paper's reading position. */
    private var recordsPosition = true

    private var jumpOrigin by mutableStateOf<JumpOrigin?>(null)
    private var shownTarget by mutableStateOf<JumpTarget?>(null)
    private var readingReveal by mutableStateOf<ReadingReveal?>(null)

    // Created lazily on first use. The surface lambda reads the mode each time it is called, so an
    // event is tagged with the mode current when it fires, not the mode at creation.
    private val paperCardMaker: Lazy<PaperCardMaker> = lazy {
        paperCardMaker { if (mode == Mode.READING) Analytics.Surface.READING else Analytics.Surface.PDF }
    }

    private var similar by mutableStateOf<List<SimilarPaper>?>(null)
    private var similarFailed by mutableStateOf(false)
    private var noteBeside by mutableStateOf<NoteBeside?>(null)
    private var noteSent by mutableStateOf<String?>(null)
    private var markupNotice by mutableStateOf<String?>(null)

    /** The PDFium-backed text lookup under an ink stroke. */
    private val textUnderStroke: TextUnderStroke by lazy {
        PdfiumTextUnderStroke({ document }, ocr.textUnderStroke)
    }

    private var armedTool by mutableStateOf(Tool.SELECT)
    private var markerOutcome by mutableStateOf<MarkerOutcome?>(null)

    /** Ids of stored highlights the reader has toggled off / back on. Session-only. */
    var hidden by mutableStateOf<Set<String>>(emptySet())
        private set

    private var landedHighlights by mutableStateOf<Set<String>?>(null)
    private var stickyDraft by mutableStateOf<StickyDraft?>(null)
    private var openNoteIds by mutableStateOf<List<String>>(emptyList())
    private var noteEdit by mutableStateOf<NoteEdit?>(null)
    private var stickiesOpeningToWrite by mutableStateOf<Set<String>>(emptySet())
    private var freeTextDraft by mutableStateOf<FreeTextDraft?>(null)
    private var conflictProblem by mutableStateOf(false)
    private var outline by mutableStateOf<List<OutlineEntry>?>(null)
    private var outlineEstimated by mutableStateOf(false)

    // Page thumbnails.
    private val thumbnails = ReaderStateThumbnails()

    // Seeded from the stored preference when the reader opens; later changes to the preference do
    // not reach this instance.
    var readingSplit by mutableStateOf(AppPrefs.readingSplitPdf)
        private set

    /** Whether the split still has a column for the PDF. */
    var readingSplitRoom by mutableStateOf(true)
        private set
    var splitSide by mutableStateOf(SplitSide.READING)
        private set

    // Padding kept around an ink stroke's frame.
    private val INK_FRAME_PAD = 3f

    private var recognizedSlotFigures: List<SlotFigure> = emptyList()
    // Guards the recognized figures while they are rewritten after recognition.
    private val figuresLock = Mutex()
    private val inlineMathMasks = ReaderStateInlineMathMasks()
    private var figureSlotPaneWidth by mutableStateOf<Dp?>(null)
    private var contextFigureId by mutableStateOf<String?>(null)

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
        { structuresFailure(it) },
    )

    /** The unresolved-structure notice's text, or null. */
    private var structureNotice by mutableStateOf<String?>(null)
}
