package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DividerDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import java.awt.Cursor
import kotlin.math.roundToInt

/** Thickness of the divider line between the panes. */
private val DIVIDER = 1.dp

/** Thickness of the drag target laid over the divider. */
private val HANDLE = 6.dp

/**
 * The dual split region, split-pane style: both panes keep their real size, a divider
 * sits between them, and dragging moves the boundary 1:1 under the pointer — panes
 * never rescale.
 *
 *  - [content] emits the panes; the divider and the drag handle are a second slot that
 *    composes only while [split];
 *  - the very same measurables are placed in the swapped order when [swapped], so the
 *    panes simply change places on screen;
 *  - the handle never reads the panes' size from composition; the drag reports a
 *    FRACTION, converted to pixels when the region is measured.
 */
@Composable
fun SplitLayout(
    direction: SplitDirection,
    fraction: Float,
    split: Boolean,
    minFirst: Dp,
    minSecond: Dp,
    onFraction: (p: Float, commit: Boolean) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    swapped: Boolean = false,
    /**
     * Optional reorder animator. It is handed the panes' sizes in SCREEN order and
     * supplies each pane's lift offset during placement. Horizontal panes lay out
     * reversed under RTL, so the measurement is recorded as mirrored there.
     */
    reorder: StripReorder<Int>? = null,
    content: @Composable () -> Unit,
) {
    val stacked = direction == SplitDirection.STACKED
    // A lone pane is never shown swapped, so the swap only takes effect once there are two panes.
    val shownSwapped = swapped && split

    // The resizable pair's pixel budget, written by the measure pass and READ by the
    // drag handler. An IntArray's element is mutated, never composed, so it can be
    // touched during gestures.
    val room = remember { IntArray(1) }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // The measure policy captures these keys, so a change in any of them must rebuild it;
    // otherwise placement would use stale values.
    val policy = remember(stacked, reorder, rtl, room, fraction, shownSwapped) {
      MultiContentMeasurePolicy { (sides, chrome), constraints ->
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        val total = if (stacked) h else w
        val cross = if (stacked) w else h

        // A single pane has no boundary to move; the divider and handle stay unplaced.
        if (sides.size < 2) {
          val pane = sides.firstOrNull()
              ?.measure(Constraints.fixed(w, h))
          // A lone pane is recorded as the only member.
          reorder?.record(listOf(0), listOf(total), 0, total, !stacked && rtl)
          return@MultiContentMeasurePolicy layout(w, h) {
            if (pane != null) pane.placeRelative(0, 0)
          }
        }

        val line = DIVIDER.roundToPx()
        // The handle reads this; the budget is the measured space NET of the middle
        // divider.
        val shared = (total - line).coerceAtLeast(0)
        // This is written during measurement so the drag handler always divides by the latest
        // budget, never by a stale composed value.
        room[0] = shared
        // Rounding can overshoot, so the lead size is clamped to the budget. This keeps the second
        // size non-negative. Example: shared 999, fraction 0.5 gives 500 and 499.
        val firstSize = (shared * fraction).roundToInt().coerceIn(0, shared)
        val sizes = intArrayOf(firstSize, shared - firstSize)
        val handleSize = HANDLE.roundToPx()

        val pane = arrayOf(
            sides[0].measure(fixedFor(stacked, sizes[0], cross)),
            sides[1].measure(fixedFor(stacked, sizes[1], cross)),
        )
        // The pane shown FIRST sets the boundary. Under RTL a horizontal split still
        // measures in canonical order — only its placement is mirrored.
        val order = SplitSwapRule.shownOrder(shownSwapped)
        // The boundary is the size of whichever pane is shown first, so when swapped it is the
        // second measured pane's size.
        val boundary = sizes[order[0]]
        val mirrored = !stacked && rtl
        reorder?.record(order, order.map { sizes[it] }, line, total, mirrored)
        val divider = chrome.getOrNull(0)
            ?.measure(fixedFor(stacked, line, cross))
        val handle = chrome.getOrNull(1)
            ?.measure(fixedFor(stacked, handleSize, cross))
        // The handle is centred on the divider, overlapping both panes.
        val handleAt =
            (boundary + line / 2 - handleSize / 2).coerceAtLeast(0)

        layout(w, h) {
          // While a member is lifted, the divider and the handle are left out.
          val lifted = reorder?.lifted
          // Each pane carries its own lift offset, and the lifted one is placed on top.
          // The offsets are read in the placement phase, so dragging moves the panes
          // without re-running the measurement above.
          order.forEachIndexed { index, which ->
            val start = if (index == 0) 0 else boundary + line
            placeChild(pane[which], mirrored, stacked, total, start, sizes[which],
                offset = reorder?.offset(which) ?: 0f,
                z = if (lifted == which) 1f else 0f)
          }

          // The divider and handle are placed only when nothing is lifted; they would otherwise
          // sit over a boundary that is moving.
          if (lifted == null) {
            divider?.let { placeChild(it, mirrored, stacked, total, boundary, line) }
            handle?.let { placeChild(it, mirrored, stacked, total, handleAt, handleSize) }
          }
        }
      }
    }

    Layout(
        contents = listOf<@Composable () -> Unit>(
            content,
            {
              // The divider and the handle compose only once there are two panes to
              // separate.
              if (split) {
                Box(Modifier.background(DividerDefaults.color))
                // The handle works in screen order, so its fraction and minimums are those of the
                // pane shown first. Its result is converted back before being reported.
                val leadFraction = SplitSwapRule.leadFraction(fraction, shownSwapped)
                val leadMin = SplitSwapRule.leadMin(shownSwapped, minFirst, minSecond)
                val trailMin = SplitSwapRule.trailMin(shownSwapped, minFirst, minSecond)
                SplitHandle(stacked, leadFraction, { room[0] }, leadMin, trailMin,
                    { p, commit -> onFraction(SplitSwapRule.fraction(p, shownSwapped), commit) }, onReset)
              }
            },
        ),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/**
 * The boundary between the two panes: a resize cursor over a small hit area, dragging
 * 1:1 in pixels (split-pane behaviour). Double-click calls [onReset].
 *
 * The drag reports a FRACTION and never reads the total size from composition. [room]
 * is asked at the moment it is needed — from the drag handler.
 */
@Composable
private fun SplitHandle(
    /** Whether the panes are stacked vertically. */
    stacked: Boolean,
    /** The shown lead pane's share. */
    fraction: Float,
    /**
     * The measured space net of the middle divider — the measure pass owns it, so it is
     * asked rather than handed over, and asked from the drag handler.
     */
    room: () -> Int,
    /** Per-pane minimum sizes. */
    minFirst: Dp,
    minSecond: Dp,
    /** Fraction changes; `commit` is true only when the drag ENDS. */
    onFraction: (Float, commit: Boolean) -> Unit,
    onReset: () -> Unit,
) {
    // Canonical (un-swapped) layout grows leftwards under RTL; negate there so the seam
    // follows the pointer in both directions.
    val sign = if (!stacked && LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
    // The drag lambdas are remembered once; these updated states make them see the newest fraction
    // and callbacks without restarting the gesture.
    val currentFraction by rememberUpdatedState(fraction)
    val currentOnFraction by rememberUpdatedState(onFraction)
    val currentOnReset by rememberUpdatedState(onReset)
    // Minimums are read through updated state, so a change during a drag applies to the very next
    // delta.
    val currentMins by rememberUpdatedState(minFirst to minSecond)

    // The live boundary in pixels: the fraction at drag start times the measured size,
    // advanced by each delta.
    val dragged = remember { FloatArray(1) }
    val density = LocalDensity.current
    // Deltas are accumulated into the pixel boundary, not into the fraction, so rounding never
    // drifts the seam away from the pointer.
    val dragState = rememberDraggableState { delta -> dragged[0] += sign * delta
      report(room, density, dragged, currentMins, currentOnFraction, commit = false) }
    val description = Strings.get("workspace.split.resize")
    // Resize cursor along the drag axis.
    val handleCursor = if (stacked) Cursor.N_RESIZE_CURSOR else Cursor.E_RESIZE_CURSOR
    val handleModifier = Modifier
        .pointerHoverIcon(PointerIcon(Cursor(handleCursor)))
        .semantics { contentDescription = description }
        .pointerInput(Unit) { detectTapGestures(onDoubleTap = { currentOnReset() }) }
        // Drag start seeds the live boundary from the current fraction; drag stop
        // reports the final value once more, as a commit.
        .draggable(dragState,
            if (stacked) Orientation.Vertical else Orientation.Horizontal,
            onDragStarted = { dragged[0] = currentFraction * room() },
            onDragStopped = { report(room, density, dragged, currentMins, currentOnFraction, commit = true) })
    // Visually transparent — just a wider drag target that preserves the 1px look.
    Box(handleModifier)
}

/** Pixels → fraction → clamp → report. Cheap enough to run on every drag delta. */
private fun report(room: () -> Int, density: Density, dragged: FloatArray,
    currentMins: Pair<Dp, Dp>, onFraction: (Float, Boolean) -> Unit, commit: Boolean) {
  val total = room().toFloat()
  // Before the first measurement, or on a collapsed region, the budget is zero; returning here
  // avoids dividing by zero and reporting NaN.
  if (total <= 0f) return
  val a = with(density) { currentMins.first.toPx() }
  val b = with(density) { currentMins.second.toPx() }
  // Both per-pane minimums are given in pixels, so the clamp can keep either pane from shrinking
  // below its minimum.
  onFraction(WindowLayout.clampFraction(dragged[0] / total, total, a, b), commit)
}

/**
 * Builds fixed constraints with the main-axis size on the split's axis: a stacked split gets
 * (cross, main) and a side-by-side split gets (main, cross).
 */
private fun fixedFor(stacked: Boolean, main: Int, cross: Int) =
    if (stacked) Constraints.fixed(cross, main) else Constraints.fixed(main, cross)

/**
 * The on-screen start of a [size]-wide box whose CANONICAL origin is [start] along the
 * main axis, with the measured extent [total]. Only a horizontal split under RTL takes
 * the mirrored branch.
 */
private fun onScreen(mirrored: Boolean, total: Int, start: Int, size: Int) =
    if (mirrored) total - start - size else start

/**
 * Places [p] at canonical [start] along the main axis, shifted by [offset] and drawn at
 * z-index [z].
 */
private fun Placeable.PlacementScope.placeChild(p: Placeable, mirrored: Boolean, stacked: Boolean, total: Int, start: Int, size: Int, offset: Float = 0f, z: Float = 0f) {
  // Mirroring turns the canonical origin into the screen origin. Example: total 1000, start 401,
  // size 599 gives 0, so the second pane lands at the left edge.
  val edge = onScreen(mirrored, total, start, size)
  // Mirrored mapping runs descending along the axis, so the offset is reversed there.
  val at = edge + (if (mirrored) -offset else offset).roundToInt()
  if (stacked) p.place(0, at, z) else p.place(at, 0, z)
}
