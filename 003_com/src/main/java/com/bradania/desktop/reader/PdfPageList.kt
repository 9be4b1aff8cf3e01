package com.bradania.desktop.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.cite.CitationCardPopup
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.PageCitation
import com.bradania.desktop.cite.PageMarkerKey
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.HintSpot
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.ui.AppPrefs
import kotlin.math.abs
import kotlin.math.max
import com.bradania.mendeley.ink.StoredStroke

private val Surround = Color(0xFFE6E1D8)

private val SurroundDark = Color(0xFF101315)

/**
 * Inverts brightness while keeping each channel's offset from grey, so hues
 * survive the inversion.
 */
val SmartInvert: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            0.333f, -0.667f, -0.667f, 0f, 255f,
            -0.667f, 0.333f, -0.667f, 0f, 255f,
            -0.667f, -0.667f, 0.333f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f,
        ),
    ),
)

/**
 * Index of the visible item covering the middle of the viewport; when none does,
 * the one whose centre lies closest to it. Null when nothing is visible.
 */
fun centerPage(info: LazyListLayoutInfo): Int? {
    val items = info.visibleItemsInfo
    if (items.isEmpty()) return null
    // Integer midpoint of the viewport in list offsets, which can sit in spacing between items;
    // the fallback below covers that gap.
    val middle = (info.viewportStartOffset + info.viewportEndOffset) / 2
    // The range is half-open, so a middle exactly on a boundary belongs to the lower item, the one
    // starting there.
    return (
        items.firstOrNull { middle >= it.offset && middle < it.offset + it.size }
            ?: items.minByOrNull { abs(it.offset + it.size / 2 - middle) }
        )?.index
}

/**
 * Renders the document's pages top-to-bottom, each at its fitted size —
 * continuous scrolling. The surrounding margin uses a light or a dark surround
 * colour. Nothing is drawn while the page sizes are unknown.
 */
@Composable
fun PdfPageList(
    state: ReaderState,
    dark: Boolean,
    modifier: Modifier = Modifier,
    darkPages: Boolean = false,
    rtl: Boolean = false,
) {
    if (state.pageSizes.isEmpty()) return
    // Dark pages force the dark surround even when the theme is light.
    val surround = if (dark || darkPages) SurroundDark else Surround
    BoxWithConstraints(modifier.fillMaxSize().background(surround)) {
        // Flow, navigation, effects and the page list itself.
        PdfPageListContent(state, rtl, darkPages)
    }
}

// Mouse wheel handling: Ctrl/Meta zooms, Shift scrolls across, otherwise the list scrolls or turns pages.
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.wheelNavigation(
    state: ReaderState,
    flow: () -> PageFlow,
    zoom: Float,
    onZoom: (ZoomAnchor, Float) -> Unit,
    turns: PagedTurns,
): Modifier =
    onPointerEvent(PointerEventType.Scroll) { event ->
        val change = event.changes.firstOrNull() ?: return@onPointerEvent
        val list = state.listState
        val cross = state.crossState
        val f = flow()
        val zooming = event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed
        val delta = change.scrollDelta
        // Sideways wheel movement wins over vertical when both are present.
        val notches = if (delta.x != 0f) delta.x else delta.y
        // 64 dp of scrolling per wheel notch
        val step = notches * 64f * f.density
        // If the flow cannot cross-scroll, Shift is ignored and the wheel acts as normal.
        if (event.keyboardModifiers.isShiftPressed && f.crossScrolls && !zooming) {
            cross.dispatchRawDelta(step)
            change.consume()
            return@onPointerEvent
        }
        if (zooming) {
            // Zoom in or out by a factor of 1.1 per notch
            val factor = if (delta.y < 0f) 1.1f else 0.9090909f
            val next = clampZoom(zoom * factor)
            // The factor is chosen from the sign of delta.y, so a purely sideways wheel must not
            // zoom. Equal values mean clampZoom hit a limit, so no zoom call is made.
            if (next != zoom && delta.y != 0f) {
                zoomAnchor(list.layoutInfo, f, cross.value, change.position)?.let { onZoom(it, next) }
            }
            change.consume()
            return@onPointerEvent
        }
        when (f.direction) {
            // Returns without consuming, so the list's own scrolling handles the event.
            ScrollDirection.VERTICAL -> return@onPointerEvent
            ScrollDirection.HORIZONTAL -> list.dispatchRawDelta(step)
            ScrollDirection.PAGED -> {
                val current = list.place()
                // Inside a page, scrolling stops at that page's edge. Only at the edge can
                // repeated notches, gated by turns and time, turn the page.
                if (!f.atEnd(current, notches > 0f)) {
                    turns.reset()
                    list.dispatchRawDelta(f.clampWithin(current, step))
                } else if (turns.pastEnd(notches, System.nanoTime())) {
                    f.turn(current.pageIndex, notches > 0f)?.let {
                        list.requestScrollToItem(it.pageIndex, it.offset)
                    }
                }
            }
        }
        change.consume()
    }

/**
 * Hold the middle mouse button and drag to pan the open document. [pan]
 * receives each drag delta in px.
 */
private fun Modifier.middleButtonPan(key: Any?, pan: (Offset) -> Unit): Modifier =
    pointerInput(key) {
        awaitPointerEventScope {
            // This loop ends only when the pointer input is cancelled or restarted for a new key.
            while (true) {
                val event = awaitPointerEvent()
                // Events without the middle button held pass through, so other drags are
                // unaffected.
                if (!event.buttons.isTertiaryPressed) continue
                val change = event.changes.firstOrNull() ?: continue
                val delta = change.position - change.previousPosition
                if (delta != Offset.Zero) {
                    pan(delta)
                    change.consume()
                }
            }
        }
    }

/**
 * Touch page-turns for paged modes, one gesture at a time: a touch swipe
 * past the page's edge turns the page ([awaitPagedTouch]); mouse input is left alone.
 */
private fun Modifier.pagedTouchNavigation(
    state: ReaderState,
    flow: () -> PageFlow,
): Modifier = pointerInput(state) {
    val list = state.listState
    awaitEachGesture { awaitPagedTouch(flow, state, list) }
}

private const val WHEEL_ZOOM_STEP = 1.1f

// Size of the sticky marker that follows a focused search match.
private const val STICKY_MARKER_DP = 18f

// Default sticky marker colour, as an ARGB int.
private const val DEFAULT_STICKY = 0xFFFFE600.toInt()

// Fraction of the viewport kept as margin when landing on a page.
private const val LANDING_MARGIN = 0.08f

@Composable
private fun PageLists(state: ReaderState, flow: PageFlow, listModifier: Modifier, page: @Composable (Int) -> Unit) {
    val list = state.listState
    val density = flow.density
    // contentCross is in pixels; at density 2, 1600 px becomes 800.dp.
    val contentCrossDp = (flow.contentCross / density).dp
    // When the cross axis scrolls, the column takes the whole content cross extent instead of
    // filling the viewport.
    val columnModifier = listModifier
        .fillMaxHeight()
        .then(if (flow.crossScrolls) Modifier.width(contentCrossDp) else Modifier.fillMaxSize())
    when (flow.direction) {
        ScrollDirection.VERTICAL -> LazyColumn(
            modifier = columnModifier,
            state = list,
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { addPagesToColumn(state, page, this) }
        ScrollDirection.HORIZONTAL -> CompositionLocalProvider(
            LocalLayoutDirection provides if (flow.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            pageListRow(listModifier, flow, contentCrossDp, list, state, page)
        }
        ScrollDirection.PAGED -> {
            // No content padding or spacing here, so paged pages sit edge to edge.
            LazyColumn(
                modifier = columnModifier,
                state = list,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { addFittedPagesToColumn(state, flow, density, page, this) }
        }
    }
}

// ---- Scrollbars -------------------------------------------------------------

@Composable
private fun BoxScope.PageScrollbars(state: ReaderState, flow: PageFlow) {
    val atEnd = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp)
    val atBottom = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 2.dp)
    // Created before the branches so it is remembered on every composition, whichever bar is
    // shown.
    val crossBar = rememberScrollbarAdapter(state.crossState)
    when (flow.direction) {
        ScrollDirection.VERTICAL -> VerticalScrollbar(
            adapter = rememberScrollbarAdapter(state.listState),
            modifier = atEnd,
        )
        ScrollDirection.HORIZONTAL -> HorizontalScrollbar(
            adapter = rememberScrollbarAdapter(state.listState),
            modifier = atBottom,
            reverseLayout = flow.rtl,
        )
        // PAGED has no continuous scroll bar.
        ScrollDirection.PAGED -> Unit
    }
    // Scrollbar for the cross axis, when it scrolls.
    if (flow.crossScrolls) if (flow.horizontal) {
        // A horizontal flow's cross axis is vertical, so its bar sits at the end edge.
        VerticalScrollbar(adapter = crossBar, modifier = atEnd)
    } else {
        HorizontalScrollbar(adapter = crossBar, modifier = atBottom)
    }
}

/**
 * The zoom anchor for [pointer]: the visible page whose main span holds `flow.mainOf(pointer)`
 * (or the nearest visible page), with the pointer's fractional position on that page along the
 * main and cross axes. Null when no page is visible.
 */
private fun zoomAnchor(info: LazyListLayoutInfo, flow: PageFlow, crossScroll: Int, pointer: Offset): ZoomAnchor? {
    // Item offsets exclude the viewport start offset, so each comparison subtracts it to put items
    // in the same viewport coordinates as the pointer.
    val main = flow.mainOf(pointer)
    // A pointer inside the gap between two pages hits no item; anchor on the nearest one.
    val item = info.visibleItemsInfo.firstOrNull { main >= it.offset - info.viewportStartOffset && main < it.offset - info.viewportStartOffset + it.size }
        ?: info.visibleItemsInfo.minByOrNull { abs(it.offset - info.viewportStartOffset + it.size / 2 - main) }
        ?: return null
    // Adding the page inset measures the fraction from the page's own edge rather than from the
    // list item's edge, so any inset around the page is not counted.
    val pageStart = item.offset - info.viewportStartOffset + flow.pageInset(item.index)
    // Fractions are clamped because the nearest-page fallback can leave the pointer outside that
    // page's span.
    return ZoomAnchor(
        item.index,
        ((main - pageStart) / flow.pageMain(item.index)).coerceIn(0f, 1f),
        ((crossScroll + flow.crossOf(pointer) - flow.crossStart(item.index)) / flow.pageCross(item.index)).coerceIn(0f, 1f),
        pointer,
    )
}

/**
 * The zoom anchor for the page-local point [local] on page [pageIndex], together with the
 * matching pointer position in the viewport. Null when that page is not visible.
 */
private fun zoomAnchorOnPage(info: LazyListLayoutInfo, flow: PageFlow, crossScroll: Int, pageIndex: Int, local: Offset): ZoomAnchor? {
    val item = info.visibleItemsInfo.firstOrNull { it.index == pageIndex } ?: return null
    val fx = (local.x / flow.pageWidth(pageIndex)).coerceIn(0f, 1f)
    val fy = (local.y / flow.pageHeight(pageIndex)).coerceIn(0f, 1f)
    // Page-local x/y fractions are turned into main/cross fractions so the anchor uses the same
    // axes as zoomAnchor, whatever the flow direction.
    val fMain = flow.mainFraction(fx, fy)
    val fCross = flow.crossFraction(fx, fy)
    val main = item.offset - info.viewportStartOffset + flow.pageInset(pageIndex) + fMain * flow.pageMain(pageIndex)
    // This reverses the cross calculation in zoomAnchor: the page's cross start is in content
    // coordinates, so the cross scroll is subtracted to get a viewport position.
    val across = flow.crossStart(pageIndex) - crossScroll + fCross * flow.pageCross(pageIndex)
    return ZoomAnchor(pageIndex, fMain, fCross, flow.pointerAt(main, across))
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PdfPage(
    state: ReaderState,
    index: Int,
    zoom: Float,
    pxPerPoint: Float,
    darkPages: Boolean,
    pace: ScrollPace,
    stickyDrag: StickyDrag,
    touchNavigation: PageTouchNavigation? = null,
) {
    val size = state.pageSizes[index]
    val density = LocalDensity.current.density

    val (layer, grid) = rememberPageLayer(state, index, pxPerPoint, pace)

    // Maps page points to layer pixels; null until the page's transform is loaded.
    val matrix = remember(index) { mutableStateOf<Matrix?>(null) }
    // The transform depends on both document and scale, so either change reloads it.
    LaunchedEffect(index, pxPerPoint, state.document) {
        PageMatrixUpdate(state, index, pxPerPoint, matrix).invoke(this)
    }
    // Maps layer pixels back to page points.
    val inv = remember(matrix.value) {
        matrix.value?.let {
            // Matrix.invert() works in place, so the copy keeps the forward matrix intact for
            // drawing and hit-testing.
            val inverted = Matrix(it.values.copyOf())
            inverted.invert()
            inverted
        }
    }

    val onPageHighlights = state.shownHighlights.filter { it.pageIndex == index }
    val stickies = onPageHighlights.filter { it.kind == "sticky_note" }
    val draft = state.stickyDraft?.takeIf { it.pageIndex == index }
    val selection = state.selection?.takeIf { it.pageIndex == index }
    val selected = state.selectedAnnotationId
    val inkVersion = state.inkVersion
    val inkHidden = state.inkHidden
    val inkStrokes =
        remember(index, inkVersion, inkHidden) {
            if (state.inkHidden) {
                emptyList()
            } else {
                state.ink.pageStrokes(index)
            }
        }
    // The cached translation items of this page become fill patches; empty when the
    // page isn't being translated.
    val translationOverlay = state.translationPaintSource?.overlay
    val translationPatches =
        remember(translationOverlay, index) {
            translationOverlay
                ?.itemsByPage
                ?.get(index)
                .orEmpty()
                .mapNotNull { item -> TranslationPaintPatch.of(item) }
        }
    val (pageHits, currentDocHit) = state.find.hitsOn(index)
    val pageInkSnippets = state.inkFramesOn(index)
    val accent = MaterialTheme.colorScheme.primary

    // The last click on this page: (time, position).
    val lastPlainPress = remember { mutableStateOf(0L to Offset.Zero) }
    val mentions = state.mentions[index].orEmpty()
    val overMention = remember(index) { mutableStateOf(false) }
    val figureHover = state.figureHover
    val figureShownHere = figureHover.shown?.pageIndex == index
    // The sticky note under the pointer, with the pointer position.
    val hoverNote = remember(index) { mutableStateOf<Pair<String, Offset>?>(null) }
    val pageCitations = state.citations.onPage(index)
    val citeHover = state.citationHover
    val citeShownHere = (citeHover.shown?.key as? PageMarkerKey)?.pageIndex == index
    val resolver = state.citations.resolver
    LaunchedEffect(index, state.document, resolver) {
        // A resolver adopted after this composition restarts the effect: the scan is left to that run, as one begun
        // here would be cancelled on the way while the page still counts as being scanned.
        if (resolver === state.citations.resolver) scanPdfCitations(state, index)
    }
    // LaunchedEffect(Unit) fires once each time this branch enters composition, not on every
    // recomposition.
    if (pageCitations.isNotEmpty()) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.CITATIONS) }
    }
    if (citeShownHere) {
        LaunchedEffect(Unit) { HintCenter.acknowledge(HintId.CITATIONS) }
    }

    // Citation cards only open while nothing else on the page is being worked on.
    val citeAllowed =
        state.tool == ReaderState.Tool.SELECT &&
            state.selection == null &&
            state.selectedAnnotationId == null &&
            state.openNoteId == null &&
            state.stickyDraft == null
    if (citeShownHere) {
        // An open card closes as soon as another page activity starts or the list scrolls.
        LaunchedEffect(citeAllowed, state.listState.isScrollInProgress) {
            if (!citeAllowed || state.listState.isScrollInProgress) {
                citeHover.dismiss()
            }
        }
    }
    if (figureShownHere) {
        // Drawing tools and scrolling both close the figure card.
        LaunchedEffect(state.tool.drawsOnPage, state.listState.isScrollInProgress) {
            if (state.tool.drawsOnPage || state.listState.isScrollInProgress) {
                figureHover.dismiss()
            }
        }
    }

    // The view-pixel pair swept by the current area drag.
    val sweep = remember(index) { mutableStateOf<Pair<Offset, Offset>?>(null) }
    // A plain one-slot holder rather than state: layout writes it on every pass without causing
    // recomposition, and effects and gestures read the latest value.
    val pageCoordinates = remember(index) { arrayOfNulls<LayoutCoordinates>(1) }
    val pinnable = LocalPinnableContainer.current
    // The page may be laid out before its transform loads, and the layout callback only reports to
    // stickyDrag once a matrix exists, so this catches the later arrival.
    LaunchedEffect(matrix.value) {
        val coordinates = pageCoordinates[0]
        val current = matrix.value
        if (coordinates != null && current != null) {
            stickyDrag.place(index, coordinates, current)
        }
    }
    DisposableEffect(index) { pdfPageDispose(stickyDrag, index, pageCoordinates) }
    // Marker side in pixels: at density 2 this is 36, so the hit square reaches 18 px each way
    // from the corner.
    val markerPx = STICKY_MARKER_DP * density
    val tool = state.tool
    val liveInk = remember(index) { LiveInk() }
    // The gesture block below restarts only on index, inv or tool, so it reads the current
    // stickies through this instead of a stale capture.
    val currentStickies = rememberUpdatedState(stickies)

    Box(
        Modifier
            .size((size.width * zoom).dp, (size.height * zoom).dp)
            .onGloballyPositioned { coordinates ->
                pdfPagePositioned(layer, pageCoordinates, matrix, stickyDrag, index, coordinates)
            }
            .shadow(2.dp)
            .background(if (darkPages) Color.Black else Color.White)
            .pointerHoverIcon(
                if (tool != ReaderState.Tool.STICKY && tool != ReaderState.Tool.AREA && !tool.drawsOnPage) {
                    if (!overMention.value && hoverNote.value == null) {
                        // While a citation card is shown the pointer stays a hand, even between
                        // markers.
                        if (citeShownHere) PointerIcon.Hand else PointerIcon.Text
                    } else {
                        PointerIcon.Hand
                    }
                } else {
                    PointerIcon.Crosshair
                },
            )
            .onPointerEvent(PointerEventType.Move) { event ->
                pdfPageHover(
                    tool, inv, figureHover, mentions, index, citeAllowed, pageCitations, citeHover,
                    matrix, currentStickies, markerPx, hoverNote, overMention, event,
                )
            }
            .onPointerEvent(PointerEventType.Exit) { event ->
                pdfPageLeave(figureHover, citeHover, overMention, hoverNote, event)
            }
            .onPointerEvent(PointerEventType.Press) { event ->
                pdfPageDismiss(citeHover, figureHover, event)
            }
            .pointerInput(index, inv, tool) {
                // No page input is handled until the inverse exists; a new inv restarts the
                // handler with it.
                val toPage = inv ?: return@pointerInput
                val gesture = PageGestureHandler(
                    tool, toPage, state, index, zoom, sweep, matrix, currentStickies, markerPx,
                    pageCoordinates, pinnable, stickyDrag, hoverNote, lastPlainPress,
                )
                awaitEachGesture { with(gesture) { invoke() } }
            }
            .pageInkInput(state, index, inv, pxPerPoint, liveInk, touchNavigation)
            .pageMarkerInput(state, index, inv?.values, liveInk, touchNavigation),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            pdfPageDraw(
                layer, translationPatches, pxPerPoint, darkPages, onPageHighlights, selected, accent,
                pageHits, currentDocHit, pageInkSnippets, mentions, pageCitations, state, index,
                selection, inkStrokes, stickies, stickyDrag, markerPx, density, grid, matrix, sweep,
            )
        }
        LiveInkLayer(liveInk, matrix.value, pxPerPoint, density)

        if (figureShownHere) {
            FigureHoverCard(state, figureHover)
        }
        if (citeShownHere) {
            CitationCardPopup(citeHover, state::showReferenceOnPdf)
        }

        val mapped = matrix.value
        if (mapped != null) {
            // The citation hint anchors to the first rect of the first citation on this page.
            val citeSpot = pageCitations.firstOrNull()?.rects?.firstOrNull()
            if (citeSpot != null) {
                HintSpot(mapped.mapped(citeSpot), HintId.CITATIONS)
            }
            val spot = stickies.firstOrNull()?.pageRects?.firstOrNull()
            if (spot != null) {
                val tl = mapped.map(Offset(spot.left, spot.top))
                HintSpot(
                    Rect(tl.x - markerPx / 2, tl.y - markerPx / 2, tl.x + markerPx / 2, tl.y + markerPx / 2),
                    HintId.STICKY_MOVE,
                )
            }

            // The hover peek, skipped for notes that are already open.
            val hovered = hoverNote.value?.takeIf { it.first !in state.openNoteIds }
            if (hovered != null) {
                val id = hovered.first
                val cursor = hovered.second
                val note = stickies.firstOrNull { it.id == id }
                if (note != null) {
                    // The preview sits 16 px right of and below the cursor so it does not cover
                    // the marker.
                    Popup(
                        offset = IntOffset(
                            (cursor.x.toInt() + 16),
                            (cursor.y.toInt() + 16),
                        ),
                    ) {
                        pdfPageNote(note)
                    }
                }
            }

            // An open note pops out beside the sticky that holds its text.
            for (note in state.openNoteIds.mapNotNull { id -> stickies.firstOrNull { it.id == id } }) {
                // Keying by id keeps each popup's state tied to its note when openNoteIds changes
                // order.
                key(note.id) {
                    val anchor = note.pageRects.first()
                    val onPage = mapped.map(Offset(anchor.left, anchor.top))
                    // Left edge sits one marker width right of the corner; top aligns with the
                    // marker top. At density 1: 18 px right, 9 px up.
                    Popup(
                        offset = IntOffset(
                            (onPage.x + markerPx).toInt(),
                            (onPage.y - markerPx / 2).toInt(),
                        ),
                        // Dismissal is ignored while the note's text is being edited.
                        onDismissRequest = remember(state) { { if (state.noteEdit == null) state.dismissNote() } },
                        // Only the note being edited takes focus.
                        properties = PopupProperties(focusable = state.noteEdit?.first == note.id),
                    ) {
                        pdfPageNotePanel(state, note)
                    }
                }
            }

            // A sticky note being placed: its marker plus the draft editor.
            draft?.let { pending ->
                val onPage = mapped.map(Offset(pending.x, pending.y))
                // The draft marker is drawn in its own canvas because the draft is not yet among
                // the stickies.
                Canvas(Modifier.fillMaxSize()) { pdfPageDraftDraw(onPage, markerPx, density) }
                Popup(
                    offset = IntOffset(
                        (onPage.x + markerPx).toInt(),
                        (onPage.y - markerPx / 2).toInt(),
                    ),
                    onDismissRequest = state::cancelStickyNote,
                    properties = PopupProperties(focusable = true),
                ) {
                    pdfPageNoteDraftPanel(state)
                }
            }
        }
    }
}

/**
 * Whether the revealed spot of [reveal]'s page lies inside the viewport, clear of an 8 % margin
 * at either end. False while the page is not laid out or the viewport is empty.
 */
internal fun LazyListState.shows(reveal: PageFlow.Reveal): Boolean {
    val viewport = with(layoutInfo) { viewportEndOffset - viewportStartOffset }
    // Also avoids a zero-sized margin band before the first layout.
    if (viewport <= 0) return false
    val item = layoutInfo.visibleItemsInfo.find { it.index == reveal.pageIndex } ?: return false
    // Position of the revealed spot measured from the viewport's start edge, in pixels.
    val signedOffset = item.offset + reveal.offset - layoutInfo.viewportStartOffset
    // Inside the central zone, away from both edges.
    val topMargin = (viewport * LANDING_MARGIN).toInt();
    // With a 1000 px viewport the margin is 80, so the spot must fall within 80..920.
    val bottomMargin = viewport - topMargin
    return signedOffset in topMargin..bottomMargin
}

/**
 * A small shadowed card for a sticky-note highlight's comment, capped in width.
 */
@Composable
private fun NoteTooltip(note: StoredHighlight) {
    Surface(
        modifier = Modifier.widthIn(max = 320.dp),
        shape = MaterialTheme.shapes.small,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(
                text = note.comment.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 40,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Publishes the page list's flow to [state] while the list is composed. */
private fun DisposableEffectScope.publishFlow(state: ReaderState, flow: PageFlow): DisposableEffectResult {
    state.pageFlow = flow
    return onDispose {
        // Clears only if the flow is still this one, so a newer flow published before this dispose
        // runs is not wiped out.
        if (state.pageFlow == flow) state.pageFlow = null
    }
}

/** Clears the published flow when the list leaves composition. */
private fun DisposableEffectScope.releaseFlow(state: ReaderState): DisposableEffectResult =
    onDispose {
        // Clears whatever flow is published, unlike the check in publishFlow.
        state.pageFlow = null
    }

/** Sets the zoom anchor first, so the new zoom is laid out around [around]. */
internal fun zoomTo(state: ReaderState, anchor: MutableState<ZoomAnchor?>, around: ZoomAnchor, next: Float) {
    anchor.value = around
    state.zoom = next
}

/**
 * Pans both axes by [travel]: the main axis stays clamped within the flow, the cross axis scrolls
 * freely.
 */
private fun pan(list: LazyListState, cross: ScrollState, flowNow: State<PageFlow>, travel: Offset) {
    // Read once so both axes use the same flow.
    val f = flowNow.value
    // The main axis moves opposite to the pointer travel, and the clamp stops it at the flow's
    // ends.
    list.dispatchRawDelta(f.clampWithin(list.place(), -f.mainTravel(travel)))
    cross.dispatchRawDelta(-f.crossTravel(travel))
}

/** Pan handler shared by the scroll and drag input paths. */
private fun panHandler(list: LazyListState, cross: ScrollState, flowNow: State<PageFlow>): (Offset) -> Unit =
    { travel -> pan(list, cross, flowNow, travel) }

/**
 * Zooms by [factor] around the page-local point [local] of page [pageIndex]. Nothing happens at the
 * zoom limit or when no anchor can be found on the page.
 */
private fun zoomAround(
    zoom: Float,
    list: LazyListState,
    flow: PageFlow,
    cross: ScrollState,
    state: ReaderState,
    anchor: MutableState<ZoomAnchor?>,
    pageIndex: Int,
    local: Offset,
    factor: Float
) {
    val next = clampZoom(zoom * factor)
    // At a zoom limit the clamped value equals the current one, so no anchor is set without a zoom
    // change.
    if (next != zoom) {
        zoomAnchorOnPage(list.layoutInfo, flow, cross.value, pageIndex, local)?.let {
            zoomTo(state, anchor, it, next)
        }
    }
}

/** Keeps the sticky drag informed of the viewport's coordinates. */
private fun stickyViewportTracker(stickyDrag: StickyDrag): (LayoutCoordinates) -> Unit =
    { stickyDrag.viewport = it }

@Composable
private fun PageItem(
    state: ReaderState,
    zoom: Float,
    pxPerPoint: Float,
    darkPages: Boolean,
    pace: ScrollPace,
    stickyDrag: StickyDrag,
    touchNavigation: PageTouchNavigation,
    index: Int
) {
    PdfPage(state, index, zoom, pxPerPoint, darkPages, pace, stickyDrag, touchNavigation)
}

/**
 * The id of the topmost sticky note whose marker (the top-left corner of one of its page rects,
 * mapped through [matrix]) lies within [markerPx] of [position] on both axes; null without a
 * matrix or a hit.
 */
internal fun markerAt(
    matrix: MutableState<Matrix?>,
    currentStickies: State<List<StoredHighlight>>,
    markerPx: Float,
    position: Offset
): String? {
    val m = matrix.value ?: return null
    // The last match in the list is returned, which is taken as the topmost note.
    return currentStickies.value.lastOrNull { h ->
        h.pageRects.any { r ->
            val c = m.map(Offset(r.left, r.top))
            // A square hit box: with markerPx 12, a press counts within 12 px of the corner on
            // each axis.
            abs(position.x - c.x) <= markerPx && abs(position.y - c.y) <= markerPx
        }
    }?.id
}

// Content of the reader pane: builds the page flow, the touch, wheel and pan navigation, the
// scroll and drag effects, and the page list with its scrollbars.
@Composable
private fun BoxWithConstraintsScope.PdfPageListContent(
    state: ReaderState,
    rtl: Boolean,
    darkPages: Boolean,
) {
    val direction = AppPrefs.scrollDirection
    val paneWidthDp = maxWidth.value
    // An unbounded height reports an infinite maxHeight, so 0 is passed instead and the fit zoom
    // and page flow never see an infinite pane.
    val paneHeightDp = if (constraints.hasBoundedHeight) maxHeight.value else 0f

    val fitZoom =
        remember(direction, state.pageSizes, paneWidthDp, paneHeightDp) {
            PageFlow.fitZoom(direction, state.pageSizes, paneWidthDp, paneHeightDp)
        }
    // An explicit zoom overrides the fit; null means fit to the pane.
    state.fitZoom = fitZoom
    val zoom = state.zoom ?: fitZoom
    val density = LocalDensity.current.density
    // Device pixels per PDF point, e.g. zoom 1.5 at density 2 gives 3 px per point.
    val pxPerPoint = zoom * density

    val viewportWidth = constraints.maxWidth.toFloat()
    val viewportHeight = if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat() else 0f

    // pxPerPoint is a key, so every zoom or density change builds a new flow.
    val flow =
        remember(
            direction, state.pageSizes, pxPerPoint, viewportWidth, viewportHeight, density, rtl,
        ) {
            PageFlow(
                direction = direction,
                sizes = state.pageSizes,
                pxPerPoint = pxPerPoint,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                density = density,
                rtl = rtl,
            )
        }
    // Latest flow, read by handlers that are not rebuilt on every flow change.
    val flowNow = rememberUpdatedState(flow)

    DisposableEffect(state, flow) { publishFlow(state, flow) }

    val list = state.listState
    val cross = state.crossState
    // Per-state helpers, recreated when the reader state changes.
    val navigation = remember(state) { PageTouchNavigation() }
    val drag = remember(state) { StickyDrag() }
    val pace = remember(state) { ScrollPace() }
    val turns = remember(state) { PagedTurns() }
    // Assigned on every recomposition so the drag helper sees the latest flow without being
    // recreated.
    drag.flow = flow
    LaunchedEffect(state) { followPace(pace, list) }
    LaunchedEffect(state) { collectCenterPage(list, state) }
    LaunchedEffect(state) { notePagesShown(state) }
    LaunchedEffect(drag) { scrollStickyDragAtEdges(drag, list) }
    DisposableEffect(state) { releaseFlow(state) }

    // Re-seat the cross axis only when the scroll direction changes.
    val arranged = remember(state) { mutableStateOf(direction) }
    LaunchedEffect(direction) { arrangeScroll(direction, cross, state, arranged) }

    // The effect only exists while the flow is paged; when the flow stops being paged it leaves
    // composition and is cancelled.
    if (flow.paged) LaunchedEffect(flow) { syncPageScroll(list, flow) }

    val request = state.scrollRequest
    LaunchedEffect(request, flow) { scrollForRequest(request, flow, list, state, cross) }

    // Anchor recorded by the zoom handlers and used to re-seat the pages after a zoom change.
    val anchor = remember { mutableStateOf<ZoomAnchor?>(null) }
    LaunchedEffect(zoom) { scrollToZoomAnchor(list, flow, cross, anchor) }

    // Keyed on the stable flowNow holder, so the handler survives flow changes yet reads the
    // current flow when called.
    navigation.pan = remember(flowNow, list, cross) { panHandler(list, cross, flowNow) }
    navigation.zoom = remember(zoom, list, flow, cross, state) {
        { index, offset, scale -> zoomAround(zoom, list, flow, cross, state, anchor, index, offset, scale) }
    }

    // Scroll the cross axis: vertically for a horizontal flow, horizontally otherwise.
    val crossScroll = when {
        !flow.crossScrolls -> Modifier
        flow.horizontal -> Modifier.verticalScroll(cross)
        else -> Modifier.horizontalScroll(cross)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .wheelNavigation(state, { flowNow.value }, zoom, { around, next -> zoomTo(state, anchor, around, next) }, turns)
            .middleButtonPan(state) { pan(list, cross, flowNow, it) }
            .pagedTouchNavigation(state) { flowNow.value }
            .then(crossScroll),
    ) {
        PageLists(
            state = state,
            flow = flow,
            listModifier = Modifier.onGloballyPositioned(remember(drag) { stickyViewportTracker(drag) }),
            page = { index -> PageItem(state, zoom, pxPerPoint, darkPages, pace, drag, navigation, index) },
        )
    }

    // Placed after the Box so the scrollbars draw over the pages.
    PageScrollbars(state = state, flow = flow)
}

private fun addPagesToColumn(
    state: ReaderState,
    page: @Composable (Int) -> Unit,
    scope: LazyListScope,
) {
    scope.items(state.pageCount, key = { it }) { index -> page(index) }
}

private fun addFittedPagesToColumn(
    state: ReaderState,
    flow: PageFlow,
    density: Float,
    page: @Composable (Int) -> Unit,
    scope: LazyListScope,
) {
    scope.items(state.pageCount, key = { it }) { index ->
        val fits = flow.slot(index) <= flow.viewportMain
        val modifier =
            if (fits) Modifier.fillParentMaxHeight() else Modifier.height((flow.slot(index) / density).dp)
        Box(modifier, contentAlignment = Alignment.Center) { page(index) }
    }
}

private fun addPagesToRow(
    state: ReaderState,
    page: @Composable (Int) -> Unit,
    scope: LazyListScope,
) {
    scope.items(state.pageCount, key = { it }) { index ->
        // Page content is always laid out left to right, whatever the row direction
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            page(index)
        }
    }
}

/** The horizontal page row: pages 12dp apart with 16dp side padding, centred vertically. */
@Composable
private fun pageListRow(listModifier: Modifier, flow: PageFlow, contentCrossDp: Dp, listState: LazyListState,
                        state: ReaderState, page: @Composable (Int) -> Unit) {
    LazyRow(
        modifier = listModifier.fillMaxWidth()
            .then(if (flow.crossScrolls) Modifier.height(contentCrossDp) else Modifier.fillMaxSize()),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        addPagesToRow(state, page, this)
    }
}

/** The tooltip shown for a hovered page note. */
@Composable
private fun pdfPageNote(note: StoredHighlight) {
    NoteTooltip(note)
}

/** The note editor for a page note (see [NotePanel]). */
@Composable
private fun pdfPageNotePanel(state: ReaderState, note: StoredHighlight) {
    NotePanel(state, note)
}

/** Clears this page's sticky-drag state when the effect leaves the composition. */
private fun DisposableEffectScope.pdfPageDispose(stickyDrag: StickyDrag, index: Int,
                                                 pageCoordinates: Array<LayoutCoordinates?>): DisposableEffectResult =
    onDispose { stickyDrag.forget(index, pageCoordinates[0]) }

/** Records the page's coordinates and re-places its sticky markers once the page matrix is known. */
private fun pdfPagePositioned(layer: PageLayer, pageCoordinates: Array<LayoutCoordinates?>,
                              matrix: MutableState<Matrix?>, stickyDrag: StickyDrag, index: Int,
                              coordinates: LayoutCoordinates) {
    layer.onPositioned(coordinates)
    // This single slot holds the latest coordinates so the dispose effect can hand them to forget.
    pageCoordinates[0] = coordinates
    // Markers are placed only once a matrix exists. Until then, positioning only records the
    // coordinates.
    matrix.value?.let { stickyDrag.place(index, coordinates, it) }
}

/** Hover over a page: a sticky marker under the pointer wins; otherwise a figure mention, then a citation marker,
 *  gets its hover card. No card is offered while a button is down. */
private fun AwaitPointerEventScope.pdfPageHover(tool: ReaderState.Tool, inverse: Matrix?,
                                                figureHover: FigureHoverState, pageMentions: List<FigureMention>,
                                                index: Int, citeAllowed: Boolean, pageCitations: List<PageCitation>,
                                                citeHover: CitationHoverState, matrix: MutableState<Matrix?>,
                                                currentStickies: State<List<StoredHighlight>>, markerPx: Float,
                                                hoverNote: MutableState<Pair<String, Offset>?>,
                                                overMention: MutableState<Boolean>, event: PointerEvent) {
    // While a drawing tool is active, hover is not evaluated and every hover state keeps its
    // previous value.
    if (tool.drawsOnPage) return
    // Without an inverse matrix no hit can be tested, so nothing is updated.
    val inv = inverse ?: return
    val pointer = event.changes.firstOrNull() ?: return
    val position = pointer.position
    // Sticky markers are hit-tested at the raw pointer position. Mentions and citations below are
    // tested against the inverse-mapped page point.
    hoverNote.value = markerAt(matrix, currentStickies, markerPx, position)?.let { it to position }
    // A marker under the pointer takes priority: the figure card is cleared and the citation card
    // is left as it was.
    if (hoverNote.value != null) {
        overMention.value = false
        figureHover.over(null)
        return
    }
    val point = inv.map(position)
    val hit = pageMentions.firstOrNull { it.rect.containsPagePoint(point) }
    overMention.value = hit != null
    val m = matrix.value
    figureHover.over(if (hit != null && m != null && !event.buttons.areAnyPressed)
        FigureHoverTarget(index, hit, m.mapped(hit.rect)) else null)
    // Citations are only hovered when no figure mention is hit and no button is pressed; the card is anchored
    // below the lowest band of the marker.
    val citedMark = if (hit == null && m != null && citeAllowed && !event.buttons.areAnyPressed)
        // Citation hits are tested in page space. The first citation in list order with a band
        // containing the point wins, and only that band is kept as the anchor.
        pageCitations.firstNotNullOfOrNull { citation -> citation.rects.firstOrNull { band -> band.containsPagePoint(point, 1.5f) }?.let { citation to it } }
    else null
    citeHover.over(
        citedMark?.let { (citation, band) ->
            val under = citation.rects.maxOf { m!!.mapped(it).bottom }
            CitationTarget(PageMarkerKey(index, citation.marker.range), citation.marker.text, citation.entries,
                m!!.mapped(band).let { it.copy(bottom = max(it.bottom, under)) })
        })
}

/**
 * Leaving the page clears every hover state, including the note under the pointer.
 */
private fun AwaitPointerEventScope.pdfPageLeave(figureHover: FigureHoverState, citeHover: CitationHoverState, overMention: MutableState<Boolean>,
                                                 hoverNote: MutableState<Pair<String, Offset>?>, event: PointerEvent) {
    overMention.value = false
    hoverNote.value = null
    figureHover.over(null)
    citeHover.over(null)
}

/** Dismisses both hover cards. */
private fun AwaitPointerEventScope.pdfPageDismiss(citeHover: CitationHoverState, figureHover: FigureHoverState,
                                                   event: PointerEvent) {
    citeHover.dismiss()
    figureHover.dismiss()
}

private fun DrawScope.pdfPageDraw(layer: PageLayer, translationPatches: List<TranslationPaintPatch>,
                                   pxPerPoint: Float, darkPages: Boolean, highlights: List<StoredHighlight>,
                                   selectedId: String?, primary: Color, searchHits: List<OpenPdfDocument.SearchHit>,
                                   currentHit: OpenPdfDocument.SearchHit?, inkFrames: List<android.graphics.RectF>,
                                   pageMentions: List<FigureMention>, pageCitations: List<PageCitation>,
                                   state: ReaderState, index: Int, selection: ReaderState.Selection?,
                                   strokes: List<StoredStroke>, stickies: List<StoredHighlight>, stickyDrag: StickyDrag,
                                   markerPx: Float, density: Float, grid: TileGrid, matrix: MutableState<Matrix?>,
                                   sweep: MutableState<Pair<Offset, Offset>?>) {
    // The tiles are drawn even before the page matrix is known. Every overlay below needs the
    // matrix and is skipped until then.
    with(layer) { drawPage(grid, if (darkPages) SmartInvert else null) }
    val pageMatrix = matrix.value ?: return
    // The draw order sets stacking: later layers paint over earlier ones, so the selection, ink,
    // sticky markers and the area sweep end up on top.
    drawTranslationPaint(translationPatches, pageMatrix, pxPerPoint, darkPages)
    drawAnnotationMarks(highlights, selectedId, pageMatrix, pxPerPoint, darkPages, primary)
    drawSearchHits(searchHits, currentHit, pageMatrix)
    drawInkSearchFrames(inkFrames, pageMatrix)
    drawMentionUnderlines(pageMentions, pageMatrix, primary)
    drawCitationUnderlines(pageCitations, pageMatrix, primary)
    // The find tint is resolved for dark or light pages before it is drawn.
    drawShownTarget(state.shownTarget, index, pageMatrix, AppPrefs.findTintColor.on(darkPages), darkPages)
    drawTextSelection(selection, pageMatrix, primary)
    drawPageInk(strokes, pageMatrix, pxPerPoint)
    drawStickyMarkers(stickies, selectedId, stickyDrag.over, index, pageMatrix, markerPx, density, primary)
    drawAreaSweep(sweep.value)
}

private fun DrawScope.pdfPageDraftDraw(draft: Offset, markerPx: Float, density: Float) =
    drawStickyDraft(draft, markerPx, density)

// Note draft panel drawn inside a page.
@Composable
private fun pdfPageNoteDraftPanel(state: ReaderState) {
    NoteDraftPanel(state)
}

// Tooltip content for a stored note; blank notes fall back to a placeholder text.
@Composable
private fun noteTooltipBody(note: StoredHighlight) {
    // Null text and whitespace-only text both count as blank here, so either shows the
    // placeholder.
    val body = note.text?.takeIf(String::isNotBlank) ?: Strings.get("reader.note.empty")
    // Long notes stop at eight lines and end in an ellipsis, which keeps the tooltip's height
    // bounded.
    Text(
        body,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 8,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
