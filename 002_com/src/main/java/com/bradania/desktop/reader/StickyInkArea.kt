package com.bradania.desktop.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ink.drawNoteInk
import com.bradania.zotero.ink.NoteInkSheet
import kotlinx.coroutines.launch

/**
 * An ink area for a note sheet. The sheet's stored coordinates are normalized to a width of
 * 1000, so the canvas zooms them to fill this column's width. The area scrolls vertically,
 * and the empty placeholder is shown while the sheet has no strokes and no live stroke.
 */
@Composable
fun StickyInkArea(
    sheet: NoteInkSheet,
    noteColor: Color,
    penColorArgb: Int,
    penWidthDp: Float,
    placeholder: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // The gesture loop below is keyed only on the sheet, so it reads the pen through this state
    // and a colour or width change never restarts a stroke in progress.
    val penState = rememberUpdatedState(penColorArgb to penWidthDp)
    val pen by penState
    BoxWithConstraints(
        modifier
            .background(noteColor.copy(alpha = 0.1f))
            .semantics { this.contentDescription = contentDescription },
    ) {
        // Normalized units (see `NoteInkSheet`) mean nothing visual; the width fills this
        // column.
        val zoom = with(density) { maxWidth.toPx() }.coerceAtLeast(1f) / 1000f
        // Passes the viewport height in sheet units and scales the result back to pixels. A 500 px
        // wide column gives zoom 0.5, so an 800 px viewport is passed as 1600 units. Zoom is never
        // zero because the width is clamped to at least 1 px first.
        val sheetHeightPx = with(density) { sheet.sheetHeight(maxHeight.toPx() / zoom) * zoom }
        // Lets the running gesture pick up a new zoom after a resize without being restarted.
        val zoomState = rememberUpdatedState(zoom)
        Box(Modifier.fillMaxSize().verticalScroll(scroll)) {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(with(density) { sheetHeightPx.toDp() })
                    .pointerInput(sheet, StickyInkAreaGestureHandler(sheet, zoomState, scope, penState)),
            ) {
                // Reading the pen here redraws the canvas when the pen changes.
                val (color, widthDp) = pen
                drawNoteInk(sheet, zoom, Color(color), widthDp.dp.toPx())
            }
        }
        // The empty prompt floats above the scroll view: it belongs to the area, not to
        // the sheet inside the scroller.
        if (sheet.strokes.isEmpty() && sheet.live == null) {
            Text(
                placeholder,
                Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Non-stylus pointers get a fixed mid pressure.
internal fun PointerInputChange.sample(): NoteInkSheet.Sample =
    NoteInkSheet.Sample(
        position,
        uptimeMillis,
        if (type == PointerType.Stylus) pressure.coerceIn(0f, 1f).toDouble() else 0.5,
    )
