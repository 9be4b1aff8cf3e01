package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.handwriting.HandwritingFindState
import com.bradania.desktop.reading.ReadingItem
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationFilter
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Analytics.Feature
import com.bradania.mendeley.observability.Analytics.Surface
import com.bradania.mendeley.reading.SourceBlock
import kotlinx.coroutines.CoroutineScope

class ReaderState(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
) {
    // The shared doc session: ink, annotations and sync.
    private val session: PaperSession = SessionRegistry.forPaper(paper)

    /** The live ink model, from the shared session. */
    val ink: InkDocModel get() = session.ink

    /** The ink version, from the shared session. */
    val inkVersion: Int get() = session.inkVersion

    // ── In-paper find. ──────────────────────────────────────────────────
    val find = FindModel(paper, scope, inkSearch = ::inkSearch)

    // ── Selection and the selected annotation. ──────────────────────────
    var selection by mutableStateOf<Selection?>(null); private set
    var selectedAnnotationId by mutableStateOf<String?>(null); internal set
    var paletteIndex by mutableIntStateOf(0)

    // Sync status and pending-push count, from the shared session.
    val syncStatus get() = session.syncStatus
    val pendingPushCount get() = session.annotations.pendingPushCount

    // ── Reading mode ────────────────────────────────────────────────────
    var readingStatus by mutableStateOf<ReadingStatus>(ReadingStatus.Idle); internal set
    var readingItems by mutableStateOf<List<ReadingItem>>(emptyList()); private set
    var readingSources by mutableStateOf<Map<String, SourceBlock>>(emptyMap()); private set
    var readingAstJson by mutableStateOf<String?>(null); private set
    val readingListState = LazyListState()
    var mentions by mutableStateOf<Map<Int, List<FigureMention>>>(emptyMap()); private set

    // ── Body translation ────────────────────────────────────────────────
    // The paper's translation engine, created on first use.
    private var translationEngine by mutableStateOf<ReaderTranslationPaint?>(null); private set
    /** The engine currently painted in place, or null. */
    internal var translationPaintSource by mutableStateOf<ReaderTranslationPaint?>(null)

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

    // ── Citation and figure hover state. ────────────────────────────────
    val citations: PaperCitations = PaperCitations(paper, scope)
    val citationHover = CitationHoverState(scope, citations)
    val figureSlot = FigureSlot(paper, scope)
    val figureHover = FigureHoverState(scope, figureSlot)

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
    var currentPage by mutableIntStateOf(0)

    internal var pageFlow: PageFlow? = null
    /** A one-shot jump-to-page request. */
    var scrollRequest: ScrollRequest? by mutableStateOf(null)
        private set

    // ── Sidebar (page thumbnails + outline). ───────────────────────────
    private var sidebarShown by mutableStateOf(false)
    private var sidebarTabShown by mutableStateOf(SidebarTab.OUTLINE)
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
    /** The annotation-list filter. */
    var annotationFilter by mutableStateOf<AnnotationFilter>(AnnotationFilter.Kind.ALL)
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

    /**
     * A counter rather than a flag, so each bump is a new request even when nothing else changed.
     */
    var focusRequests by mutableLongStateOf(0L); private set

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
            index = { query -> inkSearchQuery(rootPath, query) },
            ensure = { DesktopHandwriting.refresh(paper.file, freeSurface) },
        )
    }

    /**
     * Padding in doc units added on every side of an ink match frame.
     */
    private val INK_FRAME_PAD = 9f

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

    /** Which mutually-exclusive surface the reader shows. */
    enum class Mode { PDF, READING }
}
