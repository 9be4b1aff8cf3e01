package com.bradania.desktop.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.cite.CitationCardPopup
import com.bradania.desktop.cite.PageMarkerKey
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.HintSpot
import com.bradania.mendeley.help.HintId
import kotlin.math.abs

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
    var matrix by remember(index) { mutableStateOf<Matrix?>(null) }
    // The transform depends on both document and scale, so either change reloads it.
    LaunchedEffect(index, pxPerPoint, state.document) {
        matrix = state.document.pageTransform(index, pxPerPoint)
    }
    // Maps layer pixels back to page points.
    val inv = remember(matrix) {
        matrix?.let {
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
    var lastPlainPress by remember { mutableStateOf(0L to Offset.Zero) }
    val mentions = state.mentions[index].orEmpty()
    var overMention by remember(index) { mutableStateOf(false) }
    val figureHover = state.figureHover
    val figureShownHere = figureHover.shown?.pageIndex == index
    // The sticky note under the pointer, with the pointer position.
    var hoverNote by remember(index) { mutableStateOf<Pair<String, Offset>?>(null) }
    val pageCitations = state.citations.onPage(index)
    val citeHover = state.citationHover
    val citeShownHere = (citeHover.shown?.key as? PageMarkerKey)?.pageIndex == index
    LaunchedEffect(index, state.document, state.citations.resolver) {
        state.citations.resolvePage(index)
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

    // The page-point rectangle swept by the current drag.
    var sweep by remember(index) { mutableStateOf<Rect?>(null) }
    // A plain one-slot holder rather than state: layout writes it on every pass without causing
    // recomposition, and effects and gestures read the latest value.
    val pageCoordinates = remember(index) { arrayOfNulls<LayoutCoordinates>(1) }
    val pinnable = LocalPinnableContainer.current
    // The page may be laid out before its transform loads, and the layout callback only reports to
    // stickyDrag once a matrix exists, so this catches the later arrival.
    LaunchedEffect(matrix) {
        val coordinates = pageCoordinates[0]
        val current = matrix
        if (coordinates != null && current != null) {
            stickyDrag.updatePage(index, coordinates, current)
        }
    }
    DisposableEffect(index) {
        onDispose { stickyDrag.forgetPage(index, pageCoordinates[0]) }
    }
    // Marker side in pixels: at density 2 this is 36, so the hit square reaches 18 px each way
    // from the corner.
    val markerPx = 18f * density
    val tool = state.tool
    val liveInk = remember(index) { LiveInk() }
    // The gesture block below restarts only on index, inv or tool, so it reads the current
    // stickies through this instead of a stale capture.
    val currentStickies by rememberUpdatedState(stickies)

    Box(
        Modifier
            .size((size.width * zoom).dp, (size.height * zoom).dp)
            .onGloballyPositioned { coordinates ->
                pageCoordinates[0] = coordinates
                layer.onPositioned(coordinates)
                // Layout and matrix can arrive in either order; this path covers layout that comes
                // after the matrix.
                matrix?.let { stickyDrag.updatePage(index, coordinates, it) }
            }
            .shadow(2.dp)
            .background(if (darkPages) Color.Black else Color.White)
            .pointerHoverIcon(
                if (tool != ReaderState.Tool.STICKY && tool != ReaderState.Tool.AREA && !tool.drawsOnPage) {
                    if (!overMention && hoverNote == null) {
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
                val position = event.changes.first().position
                val point = inv?.map(position)
                val current = matrix
                // Hover feedback exists only for the SELECT tool; any other tool, or a missing
                // transform, clears it.
                if (point == null || current == null || tool != ReaderState.Tool.SELECT) {
                    overMention = false
                    hoverNote = null
                    return@onPointerEvent
                }
                // A sticky's marker is a markerPx square centred on its top-left corner.
                hoverNote =
                    currentStickies.firstOrNull { note ->
                        val r = note.pageRects.first()
                        val corner = current.map(Offset(r.left, r.top))
                        abs(position.x - corner.x) <= markerPx / 2 && abs(position.y - corner.y) <= markerPx / 2
                    }?.let { it.id to position }
                overMention = mentions.any { mention -> mention.rects.any { it.contains(point.x, point.y) } }
                figureHover.onPointer(index, point, position)
                val citation =
                    if (citeAllowed) {
                        pageCitations.firstOrNull { c -> c.rects.any { it.contains(point.x, point.y) } }
                    } else {
                        null
                    }
                citeHover.onPointer(citation, position)
            }
            .onPointerEvent(PointerEventType.Exit) {
                overMention = false
                hoverNote = null
                figureHover.onExit()
                citeHover.onExit()
            }
            .onPointerEvent(PointerEventType.Press) {
                citeHover.onPress()
                figureHover.onPress()
            }
            .pointerInput(index, inv, tool) {
                // No page input is handled until the inverse exists; a new inv restarts the
                // handler with it.
                val toPage = inv ?: return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val start = down.position
                    val current = matrix
                    // A press on a sticky's marker moves the note instead of selecting.
                    val grabbed =
                        if (current == null) {
                            null
                        } else {
                            currentStickies.firstOrNull { note ->
                                val r = note.pageRects.first()
                                val corner = current.map(Offset(r.left, r.top))
                                abs(start.x - corner.x) <= markerPx / 2 && abs(start.y - corner.y) <= markerPx / 2
                            }
                        }
                    if (grabbed != null) {
                        hoverNote = null
                        // Keep this page composed while its note is dragged away.
                        val pinned = pinnable?.pin()
                        try {
                            stickyDrag.start(grabbed.id, index, pageCoordinates[0], start)
                            drag(down.id) { change -> stickyDrag.move(change.position) }
                        } finally {
                            stickyDrag.end()
                            pinned?.release()
                        }
                        // A grab consumes the whole gesture, so it never reaches clickPage or
                        // updates the double-click memory.
                        return@awaitEachGesture
                    }
                    val (lastTime, lastPosition) = lastPlainPress
                    // A second press counts only if it falls within the platform double-tap
                    // timeout and moves less than touch slop from the previous press.
                    val doubleClick =
                        down.uptimeMillis - lastTime < viewConfiguration.doubleTapTimeoutMillis &&
                            (start - lastPosition).getDistance() < viewConfiguration.touchSlop
                    // Recorded before the drag, so any press, even one that becomes a drag, starts
                    // a new double-click window.
                    lastPlainPress = down.uptimeMillis to start
                    val from = toPage.map(start)
                    var to = from
                    // With no movement, to stays equal to from and clickPage receives a zero-size
                    // sweep.
                    drag(down.id) { change ->
                        to = toPage.map(change.position)
                        sweep = Rect(from, to)
                    }
                    // Cleared before clickPage so the sweep rectangle never outlives the gesture.
                    sweep = null
                    state.clickPage(index, tool, from, to, doubleClick, zoom)
                }
            }
            .pageInkInput(state, index, inv, pxPerPoint, liveInk, touchNavigation)
            .pageMarkerInput(state, index, inv, liveInk, touchNavigation),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawPageLayer(layer, grid)
            // Until the transform loads only the base layer is drawn; every overlay needs
            // page-to-pixel mapping.
            val current = matrix ?: return@Canvas
            drawTranslationPatches(current, translationPatches, pxPerPoint, darkPages)
            drawHighlights(current, onPageHighlights, selected, accent)
            drawSearchHits(current, pageHits, currentDocHit, accent)
            drawInkFrames(current, pageInkSnippets, accent)
            drawMarkers(current, mentions, pageCitations, density)
            selection?.let { drawSelection(current, state, index, it, accent) }
            drawStrokes(current, inkStrokes, pxPerPoint)
            drawStickyMarkers(current, stickies, stickyDrag, index, markerPx, density)
            sweep?.let { drawSweep(current, it, accent) }
        }
        LiveInkLayer(liveInk, matrix, pxPerPoint, density)

        if (figureShownHere) {
            FigureHoverCard(state, figureHover)
        }
        if (citeShownHere) {
            CitationCardPopup(citeHover, state::openCitationTarget)
        }

        val mapped = matrix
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
            val hovered = hoverNote?.takeIf { it.first !in state.openNoteIds }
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
                        NotePreview(note)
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
                        OpenNoteCard(state, note)
                    }
                }
            }

            // A sticky note being placed: its marker plus the draft editor.
            draft?.let { pending ->
                val onPage = mapped.map(Offset(pending.x, pending.y))
                // The draft marker is drawn in its own canvas because the draft is not yet among
                // the stickies.
                Canvas(Modifier.fillMaxSize()) { drawStickyMarker(onPage, markerPx, density) }
                Popup(
                    offset = IntOffset(
                        (onPage.x + markerPx).toInt(),
                        (onPage.y - markerPx / 2).toInt(),
                    ),
                    onDismissRequest = state::closeStickyDraft,
                    properties = PopupProperties(focusable = true),
                ) {
                    StickyDraftCard(state)
                }
            }
        }
    }
}
