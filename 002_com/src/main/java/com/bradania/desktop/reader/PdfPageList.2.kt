package com.bradania.desktop.reader

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceIn

// The page list: lays out one page tile per page in the flow's direction.

@Composable
private fun PageLists(state: ReaderState, flow: PageFlow, listModifier: Modifier, page: @Composable (Int) -> Unit) {
    val list = state.listState
    val density = flow.density
    // flow sizes are in pixels; dividing by density converts them to dp.
    val contentCrossDp = (flow.contentCross / density).dp
    val sized = listModifier.fillMaxHeight().then(
        if (flow.crossScrolls) Modifier.width(contentCrossDp) else Modifier.fillMaxSize()
    )
    when (flow.direction) {
        ScrollDirection.VERTICAL -> LazyColumn(
            modifier = sized,
            state = list,
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            items(state.model.pageCount) { i -> page(i) }
        }
        ScrollDirection.HORIZONTAL -> {
            // The block's start flips with RTL, so lay the row out in that
            // direction: index 0 on the reading-start side either way.
            val dir = if (flow.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
            // Pages composed inside the row inherit this direction too.
            CompositionLocalProvider(LocalLayoutDirection provides dir) {
                LazyRow(
                    modifier = listModifier.fillMaxWidth().then(
                        if (flow.crossScrolls) Modifier.height(contentCrossDp) else Modifier.fillMaxSize()
                    ),
                    state = list,
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items(state.model.pageCount) { i ->
                        Box(
                            modifier = Modifier.requiredSize(
                                (flow.pageWidth(i) / flow.density).dp,
                                (flow.pageHeight(i) / flow.density).dp
                            ),
                            contentAlignment = Alignment.Center
                        ) { page(i) }
                    }
                }
            }
        }
        // User scrolling is off, so this list moves only when the state scrolls it. PageScrollbars
        // gives it no main-axis bar for that reason.
        ScrollDirection.PAGED -> LazyColumn(
            modifier = sized,
            state = list,
            horizontalAlignment = Alignment.CenterHorizontally,
            userScrollEnabled = false
        ) {
            // Each item is one spread starting at p * spread. The inner loop stops at pageCount,
            // so with 5 pages and spread 2 the last spread holds page 4 alone.
            items(state.pagedCount) { p ->
                val i0 = p * state.spread
                // Center a partial last spread, and center every page when the
                // content is narrower than the viewport.
                val pad = (flow.pageInset(i0) / density).dp
                // requiredSize ignores the list's constraints, so a zoomed page keeps its pixel
                // size even when it exceeds the viewport.
                val size = Modifier.requiredSize(
                    (flow.pageMain(i0) / density).dp,
                    (flow.pageCross(i0) / density).dp
                )
                // With unbounded wrapContentWidth, a spread wider than the padded width keeps its
                // full size instead of being clamped, and overflows evenly on both sides.
                val tile = if (flow.horizontal) {
                    // Side-by-side spread, offset by its inset.
                    Modifier.padding(start = pad).then(size)
                } else {
                    // Row of facing pages, centered in the available width.
                    Modifier.fillMaxWidth()
                        .padding(start = pad, end = pad)
                        .height((flow.pageCross(i0) / density).dp)
                        .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                        .then(size)
                }
                Row(
                    modifier = tile,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        (flow.gap / density).dp,
                        if (state.spread == 2 && state.coverAlone && p == 0)
                            Alignment.CenterHorizontally
                        else
                            Alignment.Start
                    ),
                    content = {
                        for (i in i0 until min(i0 + state.spread, state.model.pageCount)) {
                            Box(
                                modifier = Modifier.requiredSize(
                                    (flow.pageWidth(i) / density).dp,
                                    (flow.pageHeight(i) / density).dp
                                ),
                                contentAlignment = Alignment.Center
                            ) { page(i) }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Scrollbar(s) for the active list. The main axis uses the list's adapter
 * (none in paged mode); when the flow cross-scrolls, the off-axis overflow
 * gets an adapter over [ReaderState.crossState].
 */
@Composable
private fun BoxScope.PageScrollbars(state: ReaderState, flow: PageFlow) {
    val verticalMod = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp)
    val horizontalMod = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 2.dp)
    // This is remembered outside the branches, so the adapter exists on every composition whether
    // or not the flow cross-scrolls.
    val cross = rememberScrollbarAdapter(state.crossState)
    when (flow.direction) {
        ScrollDirection.HORIZONTAL ->
            HorizontalScrollbar(
                adapter = rememberScrollbarAdapter(state.listState),
                modifier = horizontalMod,
                // The bar must pair with what scrolling actually does.
                reverseLayout = flow.rtl
            )
        ScrollDirection.VERTICAL ->
            VerticalScrollbar(adapter = rememberScrollbarAdapter(state.listState), modifier = verticalMod)
        ScrollDirection.PAGED -> Unit
    }
    if (flow.crossScrolls) {
        // The cross bar runs perpendicular to the main axis.
        if (flow.horizontal) {
            VerticalScrollbar(adapter = cross, modifier = verticalMod)
        } else {
            HorizontalScrollbar(adapter = cross, modifier = horizontalMod)
        }
    }
}

/**
 * The zoom anchor under a pointer: the visible page the pointer falls on, or
 * the nearest one; null when no page is visible.
 */
private fun zoomAnchor(
    info: LazyListLayoutInfo,
    flow: PageFlow,
    crossScroll: Int,
    pointer: Offset
): ZoomAnchor? {
    val main = flow.mainOf(pointer)
    val item = info.visibleItemsInfo.firstOrNull { item ->
        val start = item.offset - info.viewportStartOffset
        main >= start && main < start + item.size
    } ?: info.visibleItemsInfo
        // Fallback for a pointer outside the block's main-axis span: the item
        // whose centre is closest.
        .minByOrNull { abs(it.offset - info.viewportStartOffset + it.size / 2 - main) }
        ?: return null

    val mainInsetPx = flow.pageInset(item.index).toFloat()
    val crossInsetPx = flow.crossStart(item.index)
    val pageMainPx = flow.pageMain(item.index).toFloat()
    val pageCrossPx = flow.pageCross(item.index).toFloat()
    val mainInPage = main - (item.offset - info.viewportStartOffset + mainInsetPx)
    // Moves the pointer into content cross coordinates and then into the page. For example,
    // crossScroll 100, pointer cross 50 and crossStart 30 give 120, which on a 600px page is a
    // fraction of 0.2.
    val crossInPage = crossScroll + flow.crossOf(pointer) - crossInsetPx
    return ZoomAnchor(
        index = item.index,
        // Main-axis fraction within the page, past the page's inset.
        fractionX = (mainInPage / pageMainPx).coerceIn(0f, 1f),
        // Cross-axis fraction within the page, including the cross scroll.
        fractionY = (crossInPage / pageCrossPx).coerceIn(0f, 1f),
        pointerMain = pointer
    )
}

/**
 * The zoom anchor at a position local to a specific page. Returns null when
 * that page isn't among the visible items.
 */
private fun zoomAnchorOnPage(
    info: LazyListLayoutInfo,
    flow: PageFlow,
    crossScroll: Int,
    pageIndex: Int,
    coordinate: Offset
): ZoomAnchor? {
    // The position comes from the item's layout offset, so a page that isn't laid out has no
    // anchor.
    val item = info.visibleItemsInfo.firstOrNull { it.index == pageIndex } ?: return null
    // The coordinate is page-local x/y. The flow maps these fractions to main and cross below, so
    // the stored fractionX/fractionY are axis fractions, not x/y.
    val fractionX = (coordinate.x / flow.pageWidth(pageIndex)).coerceIn(0f, 1f)
    val fractionY = (coordinate.y / flow.pageHeight(pageIndex)).coerceIn(0f, 1f)
    val mainFraction = flow.mainFraction(fractionX, fractionY)
    val crossFraction = flow.crossFraction(fractionX, fractionY)
    val pageMainPx = flow.pageMain(pageIndex)
    val pageCrossPx = flow.pageCross(pageIndex)
    // This is the inverse of zoomAnchor's main mapping. With item offset 200, viewportStartOffset
    // -16, inset 10, fraction 0.5 and a 400px page, the result is 216 + 10 + 200 = 426.
    val main = (item.offset - info.viewportStartOffset) + flow.pageInset(pageIndex) +
        mainFraction * pageMainPx
    // This is the inverse of zoomAnchor's crossInPage, so the result is back in viewport cross
    // coordinates.
    val cross = flow.crossStart(pageIndex) - crossScroll + crossFraction * pageCrossPx
    return ZoomAnchor(
        index = pageIndex,
        fractionX = mainFraction,
        fractionY = crossFraction,
        pointerMain = flow.pointerAt(main, cross)
    )
}
