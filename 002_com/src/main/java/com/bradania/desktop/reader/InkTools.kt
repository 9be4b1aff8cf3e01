package com.bradania.desktop.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.mendeley.ink.InkPoint
import com.bradania.zotero.ink.StoredStroke
import com.bradania.zotero.observability.Analytics
import com.bradania.mendeley.reading.ReadingInkResolver
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.max

// ─── Shared constants and helpers ───────────────────────────────────────────

/** Pressure given to samples that carry none. */
internal const val NEUTRAL_PRESSURE = 0.5f

/** Eraser radius, in dp. */
internal const val ERASE_RADIUS_DP = 8f

/** Minimum distance (px) between stroke samples. */
internal const val MIN_SAMPLE_PX = 0.75f

/** True when the tool works directly on the page's ink. */
internal fun ReaderState.Tool.isInk(): Boolean =
    this == ReaderState.Tool.PEN || this == ReaderState.Tool.ERASER

/** True for tools that draw on the page: pen, eraser and marker. */
internal val ReaderState.Tool.drawsOnPage: Boolean
        get() = isInk() || this == ReaderState.Tool.MARKER

/** Paywall-gates an ink action and sends it to the session. */
internal fun ReaderState.commitInk(
    pageIndex: Int,
    points: List<InkPoint>,
    ink: InkPen.Ink,
    weight: InkPen.Weight,
): Job? {
    // Fewer than two samples make no stroke. Returning before the paywall means a stray tap never
    // triggers the gate.
    if (points.size < 2) return null
    if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = freeSurface)) {
        // When the gate refuses, the tool falls back to selection so later touches do not keep
        // hitting the paywall.
        toggleTool(ReaderState.Tool.SELECT)
        return null
    }
    // The hint is offered only for non-local papers, whose ink goes through sync.
    if (!paper.isLocal) HintCenter.offer(HintId.HANDWRITING_SYNC)
    return session.drawInk(pageIndex, points, ink.wire, weight.points.toDouble())
}

/** Paywall-gates an erase and sends it to the session. */
internal fun ReaderState.eraseInk(ids: Collection<String>, gesture: Long): Job? {
    // Erasing is gated like drawing, so a free surface cannot remove ink either.
    if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = freeSurface)) {
        toggleTool(ReaderState.Tool.SELECT)
        return null
    }
    return session.eraseInk(ids, gesture)
}

/**
 * A smoothed path through points: the samples act as quadratic control points
 * and the curve runs through the midpoints between neighbouring samples.
 */
internal fun inkPath(points: List<Offset>, map: (Offset) -> Offset = { it }): Path =
    Path().apply {
        // An empty list gives an empty path. One point gives a bare moveTo, which drawInkStroke
        // handles as a dot instead.
        if (points.isEmpty()) return@apply
        val first = map(points[0])
        moveTo(first.x, first.y)
        // Two points have no control point to curve around, so a straight segment is drawn.
        if (points.size == 2) {
            val end = map(points[1])
            lineTo(end.x, end.y)
            return@apply
        }
        var previous = first
        for (index in 1 until points.size) {
            val current = map(points[index])
            val midpoint = Offset((previous.x + current.x) / 2f, (previous.y + current.y) / 2f)
            when (index) {
                // The first segment is straight from the first sample to the first midpoint. Each
                // later sample is the control point of a curve ending at the next midpoint.
                1 -> lineTo(midpoint.x, midpoint.y)
                else -> quadraticTo(previous.x, previous.y, midpoint.x, midpoint.y)
            }
            previous = current
        }
        // This closes the curve at the last sample itself, so the stroke ends where the pointer
        // stopped rather than at the last midpoint.
        lineTo(previous.x, previous.y)
    }

/**
 * Draws a stroke with round caps and joins. A stroke whose points all coincide
 * is drawn as a filled circle instead.
 */
internal fun DrawScope.drawInkStroke(
    points: List<Offset>,
    color: Color,
    widthPx: Float,
    map: (Offset) -> Offset = { it },
) {
    if (points.isEmpty()) return
    val first = points[0]
    // A stroked path of zero length may draw nothing, so coincident points are drawn as a circle
    // with half the stroke width as radius.
    if (points.all { it == first }) {
        drawCircle(color, radius = widthPx / 2f, center = map(first))
        return
    }
    drawPath(
        path = inkPath(points, map),
        color = color,
        style = Stroke(width = widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/** Draws saved page ink, mapping page points to view pixels. */
internal fun DrawScope.drawPageInk(
    strokes: List<StoredStroke>,
    pageToView: Matrix,
    pxPerPoint: Float,
) {
    for (stroke in strokes) {
        if (stroke.points.isEmpty()) continue
        // Widths are clamped to at least 1 px so thin ink stays visible when zoomed out. For
        // example, width 0.5 at 1.5 px per point would give 0.75, which becomes 1.
        drawInkStroke(stroke.points, Color(stroke.colorArgb), max(1f, stroke.width * pxPerPoint)) {
            pageToView.map(it)
        }
    }
}

/** Draws the in-flight stroke and the eraser cursor. */
@Composable
internal fun LiveInkLayer(live: LiveInk, pageToView: Matrix?, pxPerPoint: Float, density: Float) {
    Canvas(
        modifier = Modifier.fillMaxSize(),
    ) {
        // With no page mapping yet, nothing is drawn, including the eraser cursor.
        val mapping = pageToView ?: return@Canvas
        // Reading the samples makes the canvas redraw as they change.
        live.samples
        live.shown?.let { shown ->
            drawInkStroke(shown.points, Color(shown.argb), max(1f, shown.widthPt * pxPerPoint)) {
                mapping.map(it)
            }
        }
        live.eraser?.let { center ->
            val radius = ERASE_RADIUS_DP * density
            drawCircle(Color.White.copy(alpha = 0.35f), radius, center)
            drawCircle(Color(0xFF3679E0), radius, center, style = Stroke(1.5f * density))
        }
    }
}

/**
 * Attaches the pen/eraser pointer handling to a page. Returns the modifier
 * unchanged unless an ink tool is active and [inverse] is known.
 */
internal fun Modifier.pageInkInput(
    state: ReaderState,
    pageIndex: Int,
    inverse: Matrix?,
    pxPerPoint: Float,
    live: LiveInk,
    navigation: PageTouchNavigation?,
): Modifier {
    val tool = state.tool
    // Without the inverse matrix, view positions cannot be mapped to page points, so no input is
    // attached.
    if (!tool.isInk() || inverse == null) return this
    return this
        .onPointerEvent(PointerEventType.Move) { event ->
            if (tool != ReaderState.Tool.ERASER) return@onPointerEvent
            val change = event.changes.firstOrNull() ?: return@onPointerEvent
            // The cursor follows only hover moves. While pressed, the eraser gesture positions it.
            if (!change.pressed) live.eraser = change.position
        }
        .onPointerEvent(PointerEventType.Exit) {
            // The cursor is kept on exit while a stroke is in flight, so a drag leaving the page
            // does not hide it.
            if (live.shown == null) live.eraser = null
        }
        .pointerInput(pageIndex, inverse, tool, pxPerPoint) {
            awaitEachGesture {
                val down = awaitAnyButtonDown()
                if (down.type == PointerType.Mouse) {
                    // A mouse never draws: with a pen tool its right button is
                    // the contextual undo/redo menu, any other button is ignored,
                    // and the menu taps must not also start an eraser swipe.
                    if (currentEvent.buttons.isSecondaryPressed) {
                        val hit = state.pageHit(pageIndex, down.position, pxPerPoint)
                        state.openInkContextMenu(pageIndex, hit?.x, hit?.y)
                        down.consume()
                        // Events are drained until every button is up. Otherwise the rest of the
                        // right-click would start a new gesture in the next awaitEachGesture loop.
                        do {
                            val drained = awaitPointerEvent()
                                .changes.all { !it.pressed }
                        } while (!drained)
                    }
                    // Any mouse press ends the gesture here, so mouse input never reaches the pen
                    // or eraser paths below.
                    return@awaitEachGesture
                }
                // The finger count is read from the down event, so a second finger that lands
                // later does not turn a started stroke into navigation.
                if (currentEvent.changes.count { it.pressed } >= 2) {
                    // Two or more fingers pan and zoom the page instead of drawing.
                    do {
                        val fingers = awaitPointerEvent().changes.filter { it.pressed }
                        navigate(fingers, pageIndex, navigation)
                        // Changes are consumed so other handlers on the page do not also act on
                        // the pan.
                        fingers.forEach { it.consume() }
                    } while (fingers.isNotEmpty())
                    return@awaitEachGesture
                }
                if (tool == ReaderState.Tool.PEN) {
                    val points = penGesture(down, pageIndex, inverse, live, pxPerPoint)
                    // A single tap yields fewer than two points and is dropped here. commitInk
                    // checks the same count again for callers that skip this check.
                    if (points.size >= 2) {
                        state.commitInk(
                            pageIndex,
                            points,
                            InkPen.COLORS[InkPen.colorIndex],
                            InkPen.WIDTHS[InkPen.widthIndex],
                        )
                    }
                } else {
                    eraserGesture(down, state, pageIndex, inverse, live, pxPerPoint)
                }
            }
        }
}

/** The page point under the view position [view] of page [pageIndex]; null off the page. */
internal fun ReaderState.pageHit(pageIndex: Int, view: Offset, pxPerPoint: Float): Offset? {
    val size = pageSizes.getOrNull(pageIndex) ?: return null
    val point = view / pxPerPoint
    return point.takeIf { it.x in 0f..size.width.toFloat() && it.y in 0f..size.height.toFloat() }
}

/**
 * One pen stroke from [down] until the pointer lifts: samples are shown on [live] as they come
 * and handed back as ink points in page space, times in seconds from the press. Samples closer
 * than [MIN_SAMPLE_PX] to the last kept one are skipped; pressure outside (0, 1] or from a mouse
 * is stored as [NEUTRAL_PRESSURE]. A stroke whose pointer vanishes yields no points.
 */
private suspend fun AwaitPointerEventScope.penGesture(
    down: PointerInputChange,
    pageIndex: Int,
    inverse: Matrix,
    live: LiveInk,
    pxPerPoint: Float,
): List<InkPoint> {
    down.consume()
    val stroke = live.begin(InkPen.color, InkPen.width)
    var lastKept = down.position
    fun sample(position: Offset, time: Long, pressure: Float, type: PointerType, last: Boolean = false) {
        if (stroke.points.isNotEmpty()) {
            val span = (position - lastKept).getDistance()
            // The final point is kept unless it repeats the last kept one.
            if (if (last) span == 0f else span < MIN_SAMPLE_PX) return
        }
        lastKept = position
        val recorded = if (type == PointerType.Mouse || pressure <= 0f || pressure > 1f) NEUTRAL_PRESSURE else pressure
        live.add(stroke, inverse.map(position), time - down.uptimeMillis, recorded)
    }
    sample(down.position, down.uptimeMillis, down.pressure, down.type)
    var released = false
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        for (h in change.historical) sample(h.position, h.uptimeMillis, change.pressure, change.type)
        sample(change.position, change.uptimeMillis, change.pressure, change.type, last = !change.pressed)
        change.consume()
        if (!change.pressed) {
            released = true
            break
        }
    }
    live.end(stroke)
    if (!released) return emptyList()
    // A tap gets a second point so it is stored as a dot.
    if (stroke.points.size == 1) live.add(stroke, stroke.points[0], stroke.times[0] + 1L, stroke.pressures[0])
    return stroke.points.indices.map { i ->
        InkPoint(
            x = stroke.points[i].x.toDouble(),
            y = stroke.points[i].y.toDouble(),
            t = stroke.times[i] / 1000.0,
            pressure = stroke.pressures[i].toDouble(),
        )
    }
}

/**
 * One eraser swipe from [down] until the pointer lifts: every stroke of the page that the eraser
 * ring ([ERASE_RADIUS_DP]) passes over is erased, all as one gesture. Once an erase is refused the
 * rest of the swipe only moves the cursor.
 */
private suspend fun AwaitPointerEventScope.eraserGesture(
    down: PointerInputChange,
    state: ReaderState,
    pageIndex: Int,
    inverse: Matrix,
    live: LiveInk,
    pxPerPoint: Float,
) {
    down.consume()
    val radiusPx = ERASE_RADIUS_DP * density
    val gesture = System.nanoTime()
    val erased = HashSet<String>()
    var refused = false
    var last = down.position
    fun eraseAlong(to: Offset) {
        live.eraser = to
        if (refused) return
        val from = last
        last = to
        val span = (to - from).getDistance()
        // One sample per half radius, so a fast drag cannot skip a thin stroke.
        val steps = max(1, kotlin.math.ceil(span / (radiusPx / 2f)).toInt())
        val radiusPt = radiusPx / pxPerPoint
        val hit = LinkedHashSet<String>()
        val candidates = live.strokesOf(state, pageIndex).filter { it.id !in erased }
        for (i in 0..steps) {
            val view = if (span == 0f) to else from + (to - from) * (i / steps.toFloat())
            val p = inverse.map(view)
            for (stroke in candidates) {
                if (stroke.id !in hit && touches(stroke, p, radiusPt + stroke.width / 2f)) hit += stroke.id
            }
        }
        if (hit.isEmpty()) return
        if (state.eraseInk(hit, gesture) == null) refused = true else erased += hit
    }
    eraseAlong(down.position)
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        eraseAlong(change.position)
        change.consume()
        if (!change.pressed) break
    }
    live.eraser = null
}

/** Waits for a mouse button, stylus tip, or finger touch, whichever arrives first. */
internal suspend fun AwaitPointerEventScope.awaitAnyButtonDown(): PointerInputChange {
    while (true) {
        val change = awaitPointerEvent()
            .changes
            .firstOrNull { it.changedToDownIgnoreConsumed() }
        if (change != null) return change
    }
}

/** Two-finger pan and pinch zoom from the pressed pointers' centroid and spread. */
internal fun navigate(
    pressed: List<PointerInputChange>,
    pageIndex: Int,
    navigation: PageTouchNavigation?,
) {
    navigation ?: return
    if (pressed.size < 2) return
    val denominator = pressed.size.toFloat()
    // Centroid of the current positions; e.g. fingers at (0,0) and (10,0) give (5,0). The previous
    // centroid below uses the same pointers, so the pan is measured per frame.
    val now = pressed.fold(Offset.Zero) { sum, change -> sum + change.position } / denominator
    val before = pressed.fold(Offset.Zero) { sum, change -> sum + change.previousPosition } / denominator
    // Spread is the mean distance from the centroid. With (0,0) and (10,0) it is 5; if they move
    // to (-1,0) and (11,0) it becomes 6, giving a zoom factor of 1.2.
    val spreadNow = pressed.sumOf { (it.position - now).getDistance().toDouble() }.toFloat() / denominator
    val spreadBefore = pressed.sumOf {
        (it.previousPosition - before).getDistance().toDouble()
    }.toFloat() / denominator
    // Spreads of 1 px or less are skipped so a near-zero divisor cannot blow up the ratio. Changes
    // within 0.2% are ignored, so jitter does not zoom.
    if (
        spreadBefore > 1f &&
        spreadNow > 1f &&
        abs((spreadNow / spreadBefore) - 1f) > 0.002f
    ) {
        navigation.zoom(pageIndex, now, spreadNow / spreadBefore)
    }
    val travel = now - before
    // Pan runs even when zoom was skipped, so a plain two-finger drag still scrolls.
    if (travel != Offset.Zero) navigation.pan(travel)
}

/** True when a stored stroke passes within [radius] of [point]. */
internal fun touches(stroke: StoredStroke, point: Offset, radius: Float): Boolean {
    val pts = stroke.points
    if (pts.isEmpty()) return false
    // A one-point stroke is a dot, so the test is plain distance to that point.
    if (pts.size == 1) return (pts[0] - point).getDistance() <= radius
    for (i in 1 until pts.size) {
        // Any segment within the radius counts, so the first hit ends the scan.
        if (ReadingInkResolver.segmentDistance(point, pts[i - 1], pts[i]) <= radius) return true
    }
    return false
}

// ─── Tool bar ──────────────────────────────────────────────────────────

/**
 * Shown while an ink tool is active: the pen's colors and widths or the
 * eraser's hint, plus a button back to the selection tool.
 */
@Composable
internal fun InkToolBar(state: ReaderState) {
    val tool = state.tool
    // The bar is hidden for every non-ink tool, the marker included.
    if (!tool.isInk()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (tool == ReaderState.Tool.PEN) {
            PenSwatches()
            VerticalDivider(modifier = Modifier.height(20.dp).padding(horizontal = 4.dp))
        }
        Text(
            Strings.get(
                if (tool == ReaderState.Tool.PEN) "reader.tool.pen.hint"
                else "reader.tool.eraser.hint",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
        )
        TextButton(onClick = { state.toggleTool(ReaderState.Tool.SELECT) }) {
        }
    }
}

/** The pen's color ring and width dots. */
@Composable
internal fun PenSwatches() {
    val ring = MaterialTheme.colorScheme.onSurface
    InkPen.COLORS.forEachIndexed { index, ink ->
        val selected = index == InkPen.colorIndex
        // The color name is looked up by the ink's key and set inside the "reader.pen.color"
        // string for accessibility.
        val label = Strings.get("reader.pen.color", Strings.get("reader.pen." + ink.key))
        Box(
            modifier = Modifier
                .size(24.dp)
                .border(2.dp, if (selected) ring else Color.Transparent, CircleShape)
                .padding(3.dp)
                .background(Color(ink.argb), CircleShape)
                .clickable { InkPen.selectColor(index) }
                .semantics {
                    contentDescription = label
                    this.selected = selected
                },
        )
    }
    VerticalDivider(modifier = Modifier.height(20.dp).padding(horizontal = 4.dp))
    InkPen.WIDTHS.forEachIndexed { index, width ->
        val selected = index == InkPen.widthIndex
        val label = Strings.get("reader.pen." + width.key)
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(
                    if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                    CircleShape,
                )
                .clickable { InkPen.selectWidth(index) }
                .semantics {
                    contentDescription = label
                    this.selected = selected
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size((3 + width.points * 1.6f).dp)
                    .background(ring.copy(alpha = if (selected) 1f else 0.55f), CircleShape),
            )
        }
    }
}
