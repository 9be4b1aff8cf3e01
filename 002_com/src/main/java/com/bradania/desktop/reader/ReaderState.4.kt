package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.ai.DesktopPaperCards
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReaderState(
    val paper: OpenPaper,
    private val scope: CoroutineScope,
    private val session: PaperSession,
) {

    private val selectionTranslation: SelectionTranslation

    enum class Mode {
        PDF,
        READING,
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
            isGoldenPaper = { quote -> isGoldenQuote(quote) },
            carry = { quote, done -> carryTranslation(quote, done) },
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

    var currentPage: Int by mutableIntStateOf(0)

    internal var pageFlow: PageFlow? = null

    /** The page the canvas is asked to put in view; [scrollLanded] answers once it lands. */
    var scrollRequest: ScrollRequest? by mutableStateOf(null)
        private set

    /** The serial of the scroll request that last landed. */
    var scrollLanded: Long by mutableLongStateOf(0L)
        private set

    /** Whether the sidebar is shown. */
    private var sidebarShown: Boolean by mutableStateOf(false)

    /** The tab the sidebar shows, kept across open/close so reopening returns to it. */
    private var sidebarTabShown: SidebarTab by mutableStateOf(SidebarTab.OUTLINE)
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

    /** Annotations/Ink kind chips. */
    var annotationFilter: AnnotationFilter by mutableStateOf(AnnotationFilter.All)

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

    /** Bumped to ask the surface to take focus. */
    var focusRequests: Long by mutableLongStateOf(0L)
        private set

    val ocr: PaperOcr

    val find: FindModel

    /**
     * This padding widens each ink match box on every side in inkFrames; a box spanning x 10 to 20
     * with a pad of 2 frames x 8 to 22.
     */
    private val INK_FRAME_PAD: Float

    /** The Find panel's handwriting state, as the shared model decides it. */
    val handwritingFind: com.bradania.desktop.handwriting.HandwritingFindState
        get() = com.bradania.desktop.handwriting.HandwritingFindState.of(
            onThisOs = com.bradania.desktop.handwriting.DesktopHandwriting.onThisOs,
            enabled = com.bradania.desktop.handwriting.DesktopHandwriting.enabled,
            inkVisiblyOpen = ink.inkedPageCount > 0,
            mayRead = com.bradania.desktop.handwriting.DesktopHandwriting.mayRead(freeSurface),
            status = com.bradania.desktop.handwriting.DesktopHandwriting.status,
            chosen = com.bradania.desktop.handwriting.DesktopHandwriting.choice(),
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
            lookup = { query -> inkSearchLookup(fileKey) },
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
}
