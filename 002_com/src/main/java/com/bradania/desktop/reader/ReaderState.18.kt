package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.StructureRow
import com.bradania.zotero.reader.StructureSection
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.StructureMention
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.translation.TranslationTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max

// This file shows one section of the ReaderState class: figure pinning and jumps,
// mention and structure lookups, and helpers for guide translation, search hits and rendering.
// Members used here and declared in other parts of the class:
//   val document: OpenPdfDocument?
//   var mode: Mode (private set)
//   val readingStatus: ReadingStatus
//   val readingItems: List<ReadingItem>
//   val mentions: Map<Int, List<FigureMention>>
//   val currentPage: Int
//   var sidebarVisible: Boolean
//   fun inkFrames(hit: InkPageIndex.Hit): List<RectF>
//   fun scrollTo(pageIndex: Int, top: Float? = null, left: Float? = null, animate: Boolean = false, keepFocus: Boolean = false)
//   fun noteJumpOrigin(reading: Boolean, kind: JumpKind)
//   fun showNote(id: String?, keepOthers: Boolean)
//   val readingSplitShown: Boolean
//   fun readingTopPage(): Int?
//   suspend fun renderRegion(pageIndex: Int, region: RectF, pxPerPoint: Float): ImageBitmap
//   val figureSlotPaneWidth: Float?
//   val figureSlotOffered: Boolean
class ReaderState(
    private val paper: OpenPaper,
    private val scope: CoroutineScope,
    private val openStructurePage: (url: String) -> Unit,
) {
    enum class JumpKind { REFERENCE, FIGURE, NOTE }

    enum class Mode { PDF, READING }

    private val readingListState = LazyListState()

    private val figureSlot = FigureSlot(
        scope = scope,
        session = paper.session,
        jobIndex = paper.jobIndex,
    )

    var contextFigureId: String? by mutableStateOf(null)

    val contextFigure: SlotFigure? get() = contextFigureId?.let { figureSlot.figure(it) }

    /** The figure under [point] on the page, found by its mention or by its region or caption area. */
    fun figureAt(pageIndex: Int, point: Offset): SlotFigure? {
        // Mention at point
        mentions[pageIndex]?.firstOrNull { containsPagePoint(it.rect, point) }?.let { mention ->
            figureSlot.figure(mention.captionId)?.let { return it }
        }
        // Otherwise a figure whose region or caption area holds the point
        return figureSlot.figures.firstOrNull { figure ->
            figure.pageIndex == pageIndex &&
                (figure.region?.let { containsPagePoint(it, point) } == true ||
                    figure.captionArea?.let { containsPagePoint(it, point) } == true)
        }
    }

    private val structures = StructureSection(scope)

    var structureNotice: String? by mutableStateOf(null)
        private set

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

    private var sessionFigurePins: Int = 0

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
            maxWidth = (1400 * density).toInt(),
        )
        // The width is floored at 1 point so a zero-width region cannot divide by zero.
        val width = abs(bounds.right - bounds.left).coerceAtLeast(1f)
        // Aims at about 1400 px across, clamped to 1x to 8x. A 350-point region gives 4x, so 8x at
        // density 2; a 100-point region would need 14x and is capped at 8x.
        val pxPerPoint = (1400f / width).coerceIn(1f, 8f) * density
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
        if (sidebarVisible && !FigureSlotLayout.fits(FigureSlotLayout.room(paneWidth, withFigure = true))) {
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
            !figureSlotOffered -> figureSlot.setNotice(FigureSlot.Notice.NO_ROOM)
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

    private val readingGuide: ReadingGuideSession? = paper.guide

    /** Whether the guide may offer to translate [quote]. */
    private fun quoteTranslatorAllowed(quote: String): Boolean =
        ReadingGuide.offersQuoteTranslation(
            engineAvailable = ReadingTranslationGate.missing() == null,
            targetCode = TranslationTarget.translating?.code,
            detectedCode = TranslationSourceLanguage.detect(quote, readingGuide?.context?.paperLanguage ?: "en"),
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
                val text = QuoteTranslateOperation(quote, target)
                    .run(this) { progress ->
                        val p = progress as? InferenceProgress.Partial ?: return@run
                        // Partial text is handed to the callback on the main thread; other
                        // progress kinds are skipped.
                        launch(Dispatchers.Main.immediate) {
                            done(ReadingGuideSession.QuoteTranslator.Outcome.Progress(p.text))
                        }
                    }
                    .finalText?.takeIf { it.isNotBlank() }
                // done runs once on the main thread after the run ends; a blank or missing final
                // text passes null to giveUp.
                withContext(Dispatchers.Main.immediate) { done(QuoteTranslateResult.giveUp(text)) }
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
            h.pageRects.firstOrNull { containsPagePoint(it, point, 1f) }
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
}
