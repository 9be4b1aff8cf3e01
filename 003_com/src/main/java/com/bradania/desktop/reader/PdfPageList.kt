package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.abs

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
        val density = LocalDensity.current
        val viewportW = constraints.maxWidth
        // Fit the widest page's width so every page is fully visible. Zoom multiplies that.
        val maxPageW = state.pageSizes.maxOf { it.width }.coerceAtLeast(1)
        // The widest page is coerced to at least 1 px, so no division by zero. Example: 1200 px
        // viewport, 600 px widest page, zoom 1.5 gives scale 3.0.
        val scale = viewportW.toFloat() / maxPageW * state.zoom
        val scroll = rememberScrollState()
        val searchState by state.match.collectAsState()
        // The lambda reads the scroll position when called, not when composed.
        val flow = PageFlowFor(rtl, switchIndex = { scroll.value < scroll.maxValue })

        // Drop a stale sticky target once the overlay closes.
        LaunchedEffect(searchState.active, viewportW, density) {
            if (!searchState.active) state.markerTarget = null
        }

        // The sticky marker follows the focused match; [triggerY] holds the focused
        // paragraph's top, or negative infinity while no paragraph is focused.
        val paragraphTop = state.focusedParagraphTop
        val triggerY = paragraphTop ?: Float.NEGATIVE_INFINITY
        val box = viewportPdfBox(state, triggerY, scroll.maxValue)
        StickyMarkerEffect(
            state = state,
            searchState = searchState,
            flow = flow,
            viewportW = viewportW,
            scroll = scroll,
            scaledPageTop = { state.scaledPageTop(it) },
            box = box,
            density = density,
        )

        val model = PdfScrollModel(
            state = state,
            scroll = scroll,
            viewportHeightPx = constraints.maxHeight,
            viewportWidthDp = maxWidth,
            scrollScope = rememberCoroutineScope(),
        )

        PageStrip(state, darkPages, scroll, scale, state.listState, model)
    }
}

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
    // A zero vertical delta is ignored and left unconsumed for other handlers.
    if (delta == 0f) return@onPointerEvent
    if (event.keyboardModifiers.isCtrlPressed) {
        // One wheel notch zooms a step in or out around the pointer.
        val target = if (delta < 0f) zoom * WHEEL_ZOOM_STEP else zoom / WHEEL_ZOOM_STEP
        onZoom(ZoomAnchor(change.position), target)
        // Consumed in the Initial pass, so handlers that skip consumed changes don't also scroll.
        change.consume()
    } else if (turns.onWheel(state, flow(), delta)) {
        change.consume()
    }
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
 * The on-screen tap page-turn for paged modes: a tap on either half of the
 * view turns one page towards that side of the current [flow].
 */
private fun Modifier.pagedTouchNavigation(
    state: ReaderState,
    flow: () -> PageFlow,
): Modifier = pointerInput(state) {
    val list = state.listState
    awaitEachGesture {
        // A down already consumed by a child still starts a tap here.
        awaitFirstDown(requireUnconsumed = false)
        // A cancelled gesture turns no page.
        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
        // A tap exactly on the centre line counts as the right side.
        val rightSide = up.position.x >= size.width / 2f
        state.turnPage(flow(), list.firstVisibleItemIndex, rightSide)
    }
}

private const val WHEEL_ZOOM_STEP = 1.1f

// Size of the sticky marker that follows a focused search match.
private const val STICKY_MARKER_DP = 18f

// Default sticky marker colour, as an ARGB int.
private const val DEFAULT_STICKY = 0xFFFFE600.toInt()

// Fraction of the viewport kept as margin when landing on a page.
private const val LANDING_MARGIN = 0.08f
