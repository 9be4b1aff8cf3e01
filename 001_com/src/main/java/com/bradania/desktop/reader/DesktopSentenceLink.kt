package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.mendeley.translation.PdfRect
import com.bradania.mendeley.translation.SentenceLinkLight
import com.bradania.mendeley.translation.SentenceLinkMove
import com.bradania.mendeley.translation.SentenceLinkPaper
import com.bradania.mendeley.translation.SentenceLinkRules
import com.bradania.mendeley.translation.SentenceLinkSource
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.IntRange

/** Desktop's sentence linking: hovering a sentence lights it in the document
 *  and in its translation, and a click carries the other pane to it. This ties
 *  the shared link model to this surface's two scrolling lists, using the same
 *  [SentenceLinkLight]. */
class DesktopSentenceLink(
    private val engine: ReaderTranslationPaint,
    private val owner: ReaderState,
    private val scope: CoroutineScope,
) {

    /** Which pane: the source document or its translation. */
    enum class Side { SOURCE, TRANSLATION }

    /** What is lit right now: the look, the source boxes and the translation
     *  stretches. */
    class Shown(
        val look: SentenceLinkLight.Look,
        val source: List<SentenceLinkSource.PageBox>,
        val stretches: Map<TranslationPageOverlayLayout.Item, IntRange>,
    )

    var shown: Shown? by mutableStateOf(null)
        private set

    /** Which pane [state] draws, or null for neither. A translation pane is
     *  remembered as the [mirror]. */
    fun sideOf(state: ReaderState): Side? {
        if (state === owner && state.translationPaintSource == null) return Side.SOURCE
        if (state !== owner && state.translationPaintSource === engine) {
            // The side is found here as a side effect, and the translation pane is recorded so
            // that offered and bringIntoView can reach it.
            mirror = state
            return Side.TRANSLATION
        }
        return null
    }

    private val offered: Boolean
        get() = SentenceLinkRules.linksSentences(
            twin = engine.twinShown,
            inPlace = engine.showsInPlace,
            sameDocument = mirror?.takeIf { it.translationPaintSource === engine } != null,
            readingMode = owner.mode != ReaderState.Mode.PDF || mirror?.mode == ReaderState.Mode.READING,
            painted = engine.overlay != null,
        )

    /** Plain selecting in the PDF, with nothing else in hand. */
    private fun allowed(state: ReaderState): Boolean =
        state.tool == ReaderState.Tool.SELECT &&
            state.selection == null &&
            state.selectedAnnotationId == null &&
            state.openNoteId == null &&
            state.stickyDraft == null &&
            state.mode == ReaderState.Mode.PDF

    /** The link model for the overlay's current generation, rebuilt whenever
     *  the generation changes. `null` while there is no overlay. */
    private var paper: SentenceLinkPaper? = null
    /**
     * -1 matches no generation, so the first call with an overlay always builds the model.
     */
    private var paperGeneration = -1
    private fun paper(): SentenceLinkPaper? {
        val overlay = engine.overlay ?: return null
        if (overlay.generation != paperGeneration) {
            paper = SentenceLinkPaper.ofRows(
                rows = engine.paperRows,
                units = engine.translation.units,
                blocks = engine.paperBlocks,
                overlayItems = overlay.itemsByPage.values.flatten(),
                translations = engine.paintedTexts,
                language = TranslationTarget.translating?.code ?: TranslationTarget.current.code,
                turns = engine.pageTurns,
            )
            paperGeneration = overlay.generation
            // A light from the previous model no longer applies.
            if (light.lit != null) light.clear()
        }
        return paper
    }

    /** One box around the selection rects of [characters] on a page, or null
     *  if there are none. */
    internal suspend fun selectionBounds(pageIndex: Int, characters: IntRange): PdfRect? {
        val rects = owner.document?.selectionRects(pageIndex, characters) ?: emptyList()
        // No rects gives null, so reduce is never called on an empty list.
        if (rects.isEmpty()) return null
        // Normalise each rect's corners, then take the union of all of them.
        return rects.map { r ->
            PdfRect(
                minOf(r.left, r.right),
                minOf(r.top, r.bottom),
                maxOf(r.left, r.right),
                maxOf(r.top, r.bottom),
            )
        }.reduce { a, b -> a.union(b) }
    }

    /** The sentence under [point] on a source page. */
    suspend fun sourceTarget(pageIndex: Int, point: Offset): SentenceLinkPaper.Target? {
        val paper = paper() ?: return null
        return paper.sourceTarget(pageIndex, point.x, point.y, engine.unitRegionsByPage, ::selectionBounds)
    }

    fun translationTarget(item: TranslationPageOverlayLayout.Item, offset: Int): SentenceLinkPaper.Target? =
        paper()?.translationTarget(item, offset)

    /** Works out where [target] sits in both panes and keeps it as the
     *  anchors; false if it is found in neither. */
    internal suspend fun place(target: SentenceLinkPaper.Target): Boolean {
        val paper = paper() ?: return false
        // The same target is already anchored, so the boxes are not worked out again. This keeps
        // repeated clicks on one sentence cheap.
        if (anchors?.target == target) return true
        val source = paper.sourceBoxesOf(target, engine.unitRegionsByPage, ::selectionBounds)
        val stretches = paper.translationStretches(target).toMap()
        if (source.isEmpty() && stretches.isEmpty()) return false
        anchors = Anchors(target, source, stretches)
        return true
    }

    private class Anchors(
        val target: SentenceLinkPaper.Target,
        val source: List<SentenceLinkSource.PageBox>,
        val stretches: Map<TranslationPageOverlayLayout.Item, IntRange>,
    )

    /** The list, viewport and laid-out pages of one side. */
    private class Pane(
        var list: LazyListState? = null,
        var viewport: LayoutCoordinates? = null,
    ) {
        val pages = HashMap<Int, Pair<LayoutCoordinates, Matrix>>()
    }

    private val panes = mapOf(Side.SOURCE to Pane(), Side.TRANSLATION to Pane())

    fun placeList(side: Side, list: LazyListState, viewport: LayoutCoordinates) {
        val pane = panes.getValue(side)
        pane.list = list
        pane.viewport = viewport
    }

    fun placePage(side: Side, index: Int, coordinates: LayoutCoordinates, matrix: Matrix) {
        panes.getValue(side).pages[index] = coordinates to matrix
    }

    /** Forgets a page, unless [coordinates] is given and the page has been
     *  registered by another layout since. */
    fun forgetPage(side: Side, index: Int, coordinates: LayoutCoordinates?) {
        val pane = panes.getValue(side)
        // The identity check stops a late forget from an old layout from removing a page that a
        // newer layout has already registered under the same index.
        if (coordinates != null && pane.pages[index]?.first !== coordinates) return
        pane.pages.remove(index)
    }

    /** Scrolls [side] so the anchored sentence is centred. Says whether it
     *  scrolled. */
    private suspend fun bringIntoView(side: Side): Boolean {
        val pane = panes.getValue(side)
        val list = pane.list ?: return false
        val viewport = pane.viewport?.takeIf { it.isAttached } ?: return false
        val anchors = this.anchors ?: return false
        val source = if (side == Side.SOURCE) anchors.source
            else anchors.stretches.keys.map {
                SentenceLinkSource.PageBox(it.pageIndex, it.rect)
            }
        val boxes = source.mapNotNull {
            // RectF takes top before bottom, so maxY goes in as top. The order does not matter for
            // the result, because box() normalises the corners after mapping.
            box(pane, viewport, it.pageIndex, RectF(it.rect.minX, it.rect.maxY, it.rect.maxX, it.rect.minY))
        }
        val view = with(viewport.size) { SentenceLinkMove.Box(0f, 0f, width.toFloat(), height.toFloat()) }
        // The translation side steers by the mirror's current page. Without a mirror it cannot
        // scroll.
        val owner = if (side == Side.SOURCE) this.owner else mirror ?: return false
        val union = when {
            boxes.isNotEmpty() -> boxes.reduce { a, b -> a.union(b) }
            else -> {
                // Nothing laid out on screen: steer by the page it is on.
                val first = source.firstOrNull() ?: return false
                SentenceLinkMove.offPage(view, first.pageIndex, owner.currentPage) ?: return false
            }
        }
        if (SentenceLinkMove.inView(union, view)) return false
        // The frame of the current page gives centring its page bounds. If that page is not laid
        // out, no move is made.
        val page = pageFrame(pane, viewport, owner.currentPage) ?: return false
        val move = SentenceLinkMove.centring(
            union, view, page,
            SentenceLinkMove.Move(-UNBOUNDED, -UNBOUNDED),
            SentenceLinkMove.Move(UNBOUNDED, UNBOUNDED),
        )
        // A move of half a pixel or less is not worth animating, so it counts as not scrolled.
        if (kotlin.math.abs(move.dy) <= 0.5f) return false
        // This flag lets scrolled() tell this animated scroll from the user's own, so the light
        // survives the move.
        moving = true
        try {
            list.animateScrollBy(move.dy)
        } finally {
            moving = false
        }
        return true
    }

    /** A page rect in the viewport's coordinates, or null if that page is not
     *  laid out. */
    private fun box(pane: Pane, viewport: LayoutCoordinates, pageIndex: Int, rect: RectF): SentenceLinkMove.Box? {
        // Detached coordinates belong to a page that has left composition, so the page is treated
        // as not laid out.
        val (coordinates, matrix) = pane.pages[pageIndex]?.takeIf { it.first.isAttached } ?: return null
        val b = matrix.mapped(rect)
        val a = viewport.localPositionOf(coordinates, Offset(b.left, b.top))
        val z = viewport.localPositionOf(coordinates, Offset(b.right, b.bottom))
        // The matrix may flip the axes, so the corners are sorted again after mapping.
        return SentenceLinkMove.Box(minOf(a.x, z.x), minOf(a.y, z.y), maxOf(a.x, z.x), maxOf(a.y, z.y))
    }

    /** The whole page, in the viewport's coordinates. */
    private fun pageFrame(pane: Pane, viewport: LayoutCoordinates, pageIndex: Int): SentenceLinkMove.Box? {
        val coordinates = pane.pages[pageIndex]?.first?.takeIf(LayoutCoordinates::isAttached) ?: return null
        val at = viewport.localPositionOf(coordinates, Offset.Zero)
        return SentenceLinkMove.Box(at.x, at.y, at.x + coordinates.size.width, at.y + coordinates.size.height)
    }

    /**
     * Every change of the light republishes shown.
     */
    internal val light = SentenceLinkLight(scope).also { it.onChange = ::publish }
    private var anchors: Anchors? = null

    /** Turns the light's state into [shown]. The anchors are dropped once
     *  nothing is lit. */
    internal fun publish() {
        val lit = light.lit
        // The light and the anchors can disagree after a new hover. Boxes are only shown for the
        // target that is actually lit.
        val anchored = anchors?.takeIf { it.target == lit?.target }
        // Once nothing is lit, the next click has to place its target again.
        if (lit == null) anchors = null
        // An invisible light, or one with no matching anchors, shows nothing.
        shown = lit?.takeIf { it.visible && anchored != null }
            ?.let { Shown(it.look, anchored!!.source, anchored.stretches) }
    }

    /** A press cancels a pending click and puts the light out. */
    fun pressed() {
        pendingClick?.cancel()
        light.pointerLeft()
    }

    fun pointer(state: ReaderState, find: suspend () -> SentenceLinkPaper.Target?) {
        if (!offered || !allowed(state)) {
            light.pointerLeft()
            return
        }
        // Hovering waits while a click is still pending.
        if (pendingClick?.isActive == true) return
        job?.cancel()
        // Any earlier lookup is cancelled, so only the latest pointer position can light a
        // sentence.
        job = scope.launch {
            find()?.let {
                place(it)
                light.hover(it)
            }
        }
    }

    fun pointerLeft() {
        job?.cancel()
        light.pointerLeft()
    }

    /** A scroll puts the light out, unless it is our own. */
    fun scrolled() {
        if (moving) return
        job?.cancel()
        light.clear()
    }

    private var moving = false

    /** A click carries the other pane to the clicked sentence, once no further
     *  press has come within [DOUBLE_CLICK_MILLIS]. */
    fun click(state: ReaderState, find: suspend () -> SentenceLinkPaper.Target?) {
        if (!offered || !allowed(state)) return
        val side = sideOf(state) ?: return
        job?.cancel()
        pendingClick?.cancel()
        pendingClick = scope.launch {
            // Waiting lets a second press of a double click cancel this job through pressed(), so
            // word selection does not also move the other pane.
            delay(DOUBLE_CLICK_MILLIS)
            // The selection or tool may have changed during the wait, so the check is made again.
            if (!allowed(state)) return@launch
            val target = find() ?: return@launch
            if (!place(target)) return@launch
            val other = if (side == Side.SOURCE) Side.TRANSLATION else Side.SOURCE

            val moved = bringIntoView(other)
            // After a scroll the flash lasts 350 ms so it is still visible once the pane settles.
            // Otherwise it lasts 50 ms.
            light.flash(target, if (moved) 350L else 50L)
        }
    }

    private var job: Job? = null
    private var pendingClick: Job? = null

    /** The translation pane's state, once [sideOf] has seen it. */
    private var mirror: ReaderState? = null

    companion object {
        const val DOUBLE_CLICK_MILLIS = 400L
        private const val UNBOUNDED = 1.0e9f
    }

    fun close() {
        // Everything pending is cancelled and the state is emptied, so nothing stays lit after
        // close.
        job?.cancel()
        pendingClick?.cancel()
        light.clear()
        anchors = null
        shown = null
    }
}
