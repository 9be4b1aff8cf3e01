package com.bradania.desktop.reader

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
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
        ) { pageListsLambda0(state, page, this) }
        ScrollDirection.HORIZONTAL -> CompositionLocalProvider(
            LocalLayoutDirection provides if (flow.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            pageListsLambda2(listModifier, flow, contentCrossDp, list, state, page)
        }
        ScrollDirection.PAGED -> {
            // No content padding or spacing here, so paged pages sit edge to edge.
            LazyColumn(
                modifier = columnModifier,
                state = list,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { pageListsLambda1(state, flow, density, page, this) }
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
