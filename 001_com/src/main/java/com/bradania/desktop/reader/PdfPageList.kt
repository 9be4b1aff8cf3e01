package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.bradania.mendeley.ui.PageColor
import kotlin.math.abs

private const val SURROUND = 0xFFE6E1D8.toInt()
private const val LANDING_MARGIN = 0.08f
private const val WHEEL_ZOOM_STEP = 1.1f
private const val SURROUND_DARK = 0xFF101315.toInt()
private const val DEFAULT_STICKY = 0xFFFFE600.toInt()
const val STICKY_MARKER_DP = 18f

/** Background around and between pages, tuned to the page colour. */
fun pagesSurround(dark: Boolean, darkPages: Boolean, pageColor: PageColor): Color {
    val dark = dark || darkPages            // dark UI or dark pages ⇒ dark surround
    return Color(pageColor.surround(SURROUND, dark, SURROUND_DARK))
}

/**
 * Per-page colour filter: [SmartInvert] for dark pages, otherwise the page
 * colour's matrix from [PageColor.pageMatrix], if it has one.
 */
fun pageFilter(darkPages: Boolean, pageColor: PageColor): ColorFilter? = when {
    darkPages -> SmartInvert
    else -> pageColor.pageMatrix(false)?.let { ColorFilter.colorMatrix(ColorMatrix(it)) }
}

/**
 * Hue-preserving night filter: inverts lightness while keeping hue, so flat
 * colours go dark and images stay recognisable — the usual “smart invert”.
 */
val SmartInvert: ColorFilter = run {
    // White (255,255,255) maps to about 0 and black to 255, while grey 128 stays near 127. Pure
    // red (255,0,0) maps to (255,85,85), so hues survive the inversion.
    val m = floatArrayOf(
        0.333f, -0.667f, -0.667f, 0f, 255f,
        -0.667f, 0.333f, -0.667f, 0f, 255f,
        -0.667f, -0.667f, 0.333f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f,
    )
    ColorFilter.colorMatrix(ColorMatrix(m))
}

/** The page at the viewport centre, or else the visible page nearest to it. */
fun centerPage(info: LazyListLayoutInfo): Int? {
    val visible = info.visibleItemsInfo
    if (visible.isEmpty()) return null
    val mid = (info.viewportStartOffset + info.viewportEndOffset) / 2
    // The range is half-open, so a midpoint exactly on a boundary belongs to the lower page.
    return visible.find { mid in it.offset until it.offset + it.size }?.index
        ?: visible.minByOrNull {
            abs(it.offset + it.size / 2 - mid)
        }?.index
}

@Composable
fun PdfPageList(
    state: ReaderState,
    dark: Boolean,
    modifier: Modifier = Modifier,
    darkPages: Boolean = false,
    rtl: Boolean = false,
    pageColor: PageColor = PageColor.PAPER,
) {
    // Nothing is laid out until page sizes are known.
    if (state.pageSizes.isEmpty()) return

    val surround = pagesSurround(dark, darkPages, pageColor)
    // Sentence link of the current translation paint, if any; while there is
    // one, the list's bounds are reported to the state.
    val paint = state.translationPaintSource ?: state.translationPaintMade
    val linkHere = paint?.sentenceLink
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(surround)
            .onGloballyPositioned(
                remember(linkHere, state) {
                    { fit: LayoutCoordinates ->
                        linkHere?.let {
                            val origin = fit.positionInRoot()
                            // Bounds are reported only while a sentence link exists. Otherwise
                            // they are cleared, so stale bounds never outlive the link.
                            state.translationLinkBoundsPx = PageBounds(
                                left = origin.x,
                                top = origin.y,
                                right = origin.x + fit.size.width,
                                bottom = origin.y + fit.size.height,
                            )
                        } ?: run { state.translationLinkBoundsPx = null }
                    }
                },
            ),
    ) {
        val viewportW = constraints.maxWidth.toFloat()
        val viewportH = constraints.maxHeight.toFloat()

        // Fit a page into the viewport, then scale *from the fitted base*.
        fun sizeAt(i: Int): Pair<Float, Float> {
            val pw = state.pageWidth(i)
            val ph = state.pageHeight(i)
            // A zero or negative page size gives an empty size instead of dividing by zero into an
            // infinite scale.
            if (pw <= 0f || ph <= 0f) return 0f to 0f
            // Scroll mode fits width only, while paged mode fits the whole page. With a 1000×800
            // viewport and a 500×1000 page, scroll gives a scale of 2 (1000×2000) and paged gives
            // 0.8 (400×800). Zoom 1.5 then multiplies that base.
            val fit = if (state.viewMode == ViewMode.SCROLL)
                viewportW / pw
            else minOf(viewportW / pw, viewportH / ph)
            val s = fit * state.zoomFactor
            return pw * s to ph * s
        }

        val flow = Mendeley.settings.pageFlow
        // Landing geometry for a page side under the current flow.
        val landingBounds = remember(state, flow) {
            { page: Int, onRight: Boolean ->
                landingBounds(state, page, onRight, flow)
            }
        }

        // Zoom changes carry their anchor so the view can be re-anchored
        // after the re-layout.
        val zoom = state.zoomFactor
        // The anchor is stored before the factor, so the re-layout triggered by the factor change
        // already sees it.
        val onZoom: (ZoomAnchor, Float) -> Unit = { anchor, factor ->
            state.pendingZoomAnchor = anchor
            state.zoomFactor = factor
        }
        val turns = pagedTurns(state, flow, landingBounds, viewportW, viewportH, rtl)

        val pageFilter = pageFilter(darkPages, pageColor)
        // Wheel navigation and zoom, handled on the Initial pass.
        val wheel = Modifier.wheelNavigation(state, { flow }, turns, zoom, onZoom)
        val isScroll = state.viewMode == ViewMode.SCROLL
        // Paged mode hides the scrollbar; scroll mode keeps it.
        val scrollbar = !isScroll

        Box(Modifier.fillMaxSize()) {
            // Pointer navigation for both modes: middle-drag pans, the wheel
            // navigates and touch swipes turn pages in paged flow.
            val rows = Modifier.fillMaxSize().then(wheel)
                .then(Modifier.middleButtonPan(state) { pan ->
                    if (pan.y != 0f) state.listState.dispatchRawDelta(pan.y)
                    // The pan is previous minus current position. A pointer moving down by 10
                    // gives -10, so the content follows the pointer.
                    if (pan.x != 0f) state.hscrollState.dispatchRawDelta(pan.x)
                })
                .pagedTouchNavigation(state) { flow }
            PageRows(
                state, flow, landingBounds, ::sizeAt, rows, scrollbar, isScroll,
                pageFilter, pageColor, rtl, onZoom,
            )
        }
        // Page landings for the current page sizes and landing geometry.
        pageLandings(state, ::sizeAt, landingBounds)
    }
}

/** Scroll-wheel page turns, and zoom steps with Ctrl/⌘ held. */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.wheelNavigation(
    state: ReaderState,
    flow: () -> PageFlow,
    turns: PagedTurns,
    zoom: Float,
    onZoom: (ZoomAnchor, Float) -> Unit,
): Modifier = onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
    val change = event.changes.firstOrNull() ?: return@onPointerEvent
    val delta = change.scrollDelta.y
    if (delta == 0f) return@onPointerEvent
    val keys = event.keyboardModifiers
    if (keys.isCtrlPressed || keys.isMetaPressed) {
        // Each event is one step whatever its magnitude. Wheel up takes 1.0 to 1.1, and wheel down
        // takes 1.0 to about 0.909.
        val next = if (delta < 0f) zoom * WHEEL_ZOOM_STEP else zoom / WHEEL_ZOOM_STEP
        onZoom(ZoomAnchor(change.position), next)
        change.consume()
    } else if (flow() == PageFlow.PAGED) {
        if (delta > 0f) turns.turnForward() else turns.turnBack()
        change.consume()
    }
}

/** Reports pointer movement to [pan] while the middle button is held. */
private fun Modifier.middleButtonPan(key: Any?, pan: (Offset) -> Unit): Modifier =
    pointerInput(key) {
        awaitPointerEventScope {
            var last: Offset? = null
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull() ?: continue
                if (event.buttons.isTertiaryPressed) {
                    last?.let { pan(it - change.position) }
                    last = change.position
                    change.consume()
                } else {
                    // Forgetting the last position on release keeps the next press from jumping by
                    // the distance moved in between.
                    last = null
                }
            }
        }
    }

/** Horizontal touch swipes move one viewport on in paged flow. */
private fun Modifier.pagedTouchNavigation(state: ReaderState, flow: () -> PageFlow): Modifier =
    pointerInput(state) {
        val list = state.listState
        awaitEachGesture {
            // Downs already consumed by page content still start a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Mouse input and scroll flow are left to the other handlers.
            if (down.type != PointerType.Touch || flow() != PageFlow.PAGED) return@awaitEachGesture
            var dragged = Offset.Zero
            while (true) {
                // The gesture ends when the tracked pointer no longer appears in an event.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                dragged += change.positionChange()
                // The release event's movement is added before leaving the loop.
                if (!change.pressed) break
            }
            // A swipe counts only past touch slop and when mostly horizontal.
            if (abs(dragged.x) > viewConfiguration.touchSlop && abs(dragged.x) > abs(dragged.y)) {
                // The list scrolls vertically, so a swipe moves it by one viewport height. A left
                // swipe (negative x) moves forward.
                val step = list.layoutInfo.viewportSize.height.toFloat()
                list.dispatchRawDelta(if (dragged.x < 0f) step else -step)
            }
        }
    }
