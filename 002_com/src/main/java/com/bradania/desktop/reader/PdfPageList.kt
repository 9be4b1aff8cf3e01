package com.bradania.desktop.reader

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import com.bradania.zotero.ui.PageColor
import kotlin.math.abs

private const val WHEEL_ZOOM_STEP = 1.1f

/**
 * Shows the pages of [state] on a background in the surround colour of [pageColor], using the
 * dark surround when [dark] or [darkPages] is set. [darkPages] inverts the pages, [rtl] mirrors
 * spreads. Nothing is shown while no page sizes are known.
 */
@Composable
fun PdfPageList(
    state: ReaderState,
    dark: Boolean,
    modifier: Modifier = Modifier,
    darkPages: Boolean = false,
    rtl: Boolean = false,
    pageColor: PageColor = PageColor.PAPER,
) {
    // Returning before BoxWithConstraints also skips the surround background.
    if (state.pageSizes.isEmpty()) return
    val surround = Color(pageColor.surround(SURROUND, dark || darkPages, SURROUND_DARK))
    BoxWithConstraints(modifier.fillMaxSize().background(surround)) {
    val viewportWidthPx = maxWidth
    val viewportHeightPx = maxHeight
    val filter = pageFilter(darkPages, pageColor)
    // The page at the viewport centre anchors position, percentage and outline.
    val pagedFlow = state.layout.shared.pagedFlow
    state.centerPage = pagedFlow.centerPage()
    state.settleContinuousViewportLayout()
    val spreadMode = state.layout.shared.spread
    // A null renderedDetail makes this false. With renderScale 2 and a viewport height of 800, a
    // detail 1500 high counts as vertically sized and one 1600 high does not.
    val verticalSized = state.fillLimit > 1 &&
        state.renderedDetail?.height?.let { it < state.renderScale * viewportHeightPx.value } == true
    // Spreads land with a margin; single pages get none.
    state.landingAlignment = if (spreadMode) viewportWidthPx.value * LANDING_MARGIN else 0f
    val flowState = FlowState(
        scale = state.renderScale,
        pageSizes = state.pageSizes,
        rendered = state.renderedDetail?.let { d -> PageSize(d.width, d.height) },
        fillLimit = state.fillLimit,
        verticalSized = verticalSized,
    )
    val sequence = pagedFlow.sequence
    val pageIndexes = pagedFlow.pageIndexes
    // The effect runs after composition and again only when the constraints change, so the state
    // sees a new size from the following pass on.
    LaunchedEffect(viewportWidthPx, viewportHeightPx) {
        state.viewportWidthPx = viewportWidthPx.value
        state.viewportHeightPx = viewportHeightPx.value
    }
    if (state.step.short || (state.step.verticalScroll && !state.step.continuous)) {
        // Only the page of the first visible item is shown.
        val pageIndex = state.listState.firstVisibleItemIndex
        // An index past the end of pageIndexes shows nothing but the surround.
        val logicalPage = pageIndexes.getOrNull(pageIndex) ?: return@BoxWithConstraints
        FullPage(
            state = state,
            pageIndex = logicalPage,
            bitmap = state.pages[logicalPage],
            viewport = viewportWidthPx,
            flowState = flowState,
            filter = filter,
            modifier = Modifier,
        )
        return@BoxWithConstraints
    }
    LazyRow(
        state = state.listState,
        modifier = Modifier.onGloballyPositioned { c ->
            state.viewportNetStartPx = c.positionInWindow().x
            state.viewportNetEndPx = c.positionInWindow().x + c.size.width
        },
        flingBehavior = state.fling,
        // The list is only scrolled programmatically.
        userScrollEnabled = false,
        reverseLayout = !state.step.pagesForward(rtl) && !state.step.continuous,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items(sequence) { isEmpty ->
            if (isEmpty) {
                // A blank slot is one sheet wide, so the pages beside it keep their place in the
                // spread.
                Spacer(Modifier.width(flowState.sheetWidthDp))
            } else {
                TwoPageSpread(
                    state = state,
                    indexes = pageIndexes,
                    bitmaps = state.pages,
                    rtl = rtl && spreadMode,
                    flowState = flowState,
                    filter = filter,
                    viewportWidth = viewportWidthPx,
                    viewportHeight = viewportHeightPx,
                    modifier = Modifier.animateItem(
                        fadeInSpec = null,
                        fadeOutSpec = null,
                        placementSpec = if (state.step.animatePlacement) {
                            spring(stiffness = Spring.StiffnessMediumLow)
                        } else {
                            // Snapping keeps the items still while a scroll animation runs.
                            snap()
                        },
                    ),
                )
            }
        }
    }
    }
}

fun pageFilter(darkPages: Boolean, pageColor: PageColor): ColorFilter? = when {
    // Dark pages replace the page colour's own matrix. SmartInvert maps white to black, black to
    // white, and pure red (255, 0, 0) to (255, 85, 85); alpha is kept.
    darkPages -> SmartInvert
    else -> pageColor.pageMatrix(false)?.let { ColorFilter.colorMatrix(ColorMatrix(it)) }
}

// Inverts the brightness of a page while keeping its hues.
val SmartInvert = ColorFilter.colorMatrix(
    ColorMatrix(floatArrayOf(
        0.333f, -0.667f, -0.667f, 0f, 255f,
        -0.667f,  0.333f, -0.667f, 0f, 255f,
        -0.667f, -0.667f,  0.333f, 0f, 255f,
        0f,       0f,       0f,    1f,   0f,
    ))
)

/**
 * Index of the item under the centre of the viewport, or else of the visible item whose centre
 * is nearest to it; null when no item is visible.
 */
fun centerPage(info: LazyListLayoutInfo): Int? {
    val items = info.visibleItemsInfo
    if (items.isEmpty()) return null
    // With offsets 0 and 1200 the centre is 600; the integer division drops any half pixel.
    val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2

    // The containment test is half-open, so a centre on the boundary between two items picks the
    // later one. The nearest-centre fallback covers a centre that falls in a gap between items.
    return items
        .firstOrNull { viewportCenter >= it.offset && viewportCenter < it.offset + it.size }
        ?.index
        ?: items.minByOrNull { abs(it.offset + it.size / 2 - viewportCenter) }?.index
}

private const val SURROUND = 0xFFE6E1D8.toInt()
private const val SURROUND_DARK = 0xFF101315.toInt()
private const val STICKY_MARKER_DP = 18f
private const val LANDING_MARGIN = 0.08f

/**
 * Handles scroll wheel events on the initial pass, before the list sees them.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.wheelNavigation(state: ReaderState, flow: () -> PageFlow, turns: PagedTurns, zoom: Float, onZoom: (ZoomAnchor, Float) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
        handleWheel(state, flow, zoom, onZoom, turns, event)
    }

/**
 * Passes the drag of the middle mouse button to [pan]; restarts when [key] changes.
 */
private fun Modifier.middleButtonPan(key: Any, pan: (Offset) -> Unit): Modifier = pointerInput(key) {
    awaitPointerEventScope {
        // The loop runs inside one pointer scope until [key] changes and the input restarts.
        middleButtonPanLoop(pan)
    }
}

/**
 * Touch navigation for paged reading, one gesture at a time; restarts when [state] changes.
 */
private fun Modifier.pagedTouchNavigation(state: ReaderState, flow: () -> PageFlow): Modifier = pointerInput(state) {
    val list = state.listState
    // awaitEachGesture waits until every pointer is up before starting the next gesture, so one
    // touch sequence never spans two calls.
    awaitEachGesture {
        pagedTouchNavigationGesture(flow, state, list)
    }
}
