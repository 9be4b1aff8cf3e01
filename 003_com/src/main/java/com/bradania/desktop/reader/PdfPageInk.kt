/*
 * Connects pen and eraser input to ink drawing for one PDF page. pageInkInput installs a pointer
 * handler only while a pen or eraser tool and an inverse page matrix both exist, and passes each
 * gesture to pageInkGesture with the matrix values. Saved strokes are drawn by drawPageInk and the
 * stroke in progress by LiveInkLayer, both mapped through a page-to-view matrix and scaled by
 * pxPerPoint. The LiveInk object is the state the gesture writes and the live layer reads.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import com.bradania.mendeley.ink.StoredStroke

/**
 * Pen and eraser input on a page: while one of them is the tool and the page's inverse
 * transform ([inverse], view pixels → page points) is known, each gesture writes or erases ink.
 * Otherwise the modifier is unchanged.
 */
internal fun Modifier.pageInkInput(
    state: ReaderState,
    pageIndex: Int,
    inverse: Matrix?,
    pxPerPoint: Float,
    live: LiveInk,
    navigation: PageTouchNavigation?,
): Modifier {
    // Without an inverse no sample could be mapped to page points, so the modifier is returned as
    // it came.
    val m = inverse ?: return this
    val tool = state.tool
    if (tool != ReaderState.Tool.PEN && tool != ReaderState.Tool.ERASER) return this
    // Any change of page, tool, scale or inverse restarts the gesture handler.
    return pointerInput(pageIndex, tool, pxPerPoint, m) {
        awaitEachGesture {
            // A missing navigation is replaced by a default PageTouchNavigation, so the gesture
            // code never receives null.
            pageInkGesture(tool, live, pageIndex, navigation ?: PageTouchNavigation(), state, pxPerPoint, m.values)
        }
    }
}

/** The page's saved ink strokes, mapped from page points through [pageToView]. */
internal fun DrawScope.drawPageInk(strokes: List<StoredStroke>, pageToView: Matrix, pxPerPoint: Float) {
    for (stroke in strokes) {
        // Stroke width is stored in page points: a 2 pt stroke at 1.5 px per point draws 3 px
        // wide.
        drawInkStroke(stroke.points, Color(stroke.colorArgb), stroke.width * pxPerPoint) { pageToView.map(it) }
    }
}

/**
 * The stroke being written, drawn over the page until it is saved, and the eraser's ring while
 * the eraser is shown. Nothing is drawn before the page transform ([pageToView]) is known.
 */
@Composable
internal fun LiveInkLayer(live: LiveInk, pageToView: Matrix?, pxPerPoint: Float, density: Float) {
    val stroke = live.shown
    val eraser = live.eraser
    // Read so every appended sample redraws the layer.
    val samples = live.samples
    if (pageToView == null || (stroke == null && eraser == null)) return
    Canvas(Modifier.fillMaxSize()) {
        if (samples >= 0 && stroke != null) {
            // The points are copied with toList, so drawing works on a snapshot while samples keep
            // arriving.
            drawInkStroke(stroke.points.toList(), Color(stroke.argb), stroke.widthPt * pxPerPoint) { pageToView.map(it) }
        }
        // The eraser ring matches the 8 dp probe radius of the erase gesture.
        eraser?.let { drawCircle(Color.Gray, radius = 8f * density, center = it, style = Stroke(width = density)) }
    }
}
