package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs
import kotlin.math.min

/**
 * Tracks a captured drag over the reader's pages.
 *
 * Drag positions are mapped through every remembered page frame to find the nearest page, rather
 * than relying on the current hit target.
 */
class StickyDrag {
    /** Last placed frame of each page, by page index. */
    private val frames = hashMapOf<Int, Frame>()

    /** The page flow that supplies the scroll axis and the scroll limits. */
    var flow: PageFlow? = null

    /** The reader viewport used to ask whether the pointer sits in an autoscroll edge band. */
    var viewport: LayoutCoordinates? = null

    private var held: Held? by mutableStateOf(null)

    var over: Over? by mutableStateOf(null)
        private set

    /**
     * Records the layout and transform of one page.  The inverse of [matrix] maps points in the
     * page's layout back into page space.
     */
    fun place(pageIndex: Int, coordinates: LayoutCoordinates, matrix: Matrix) {
        frames[pageIndex] = Frame(coordinates, matrix)
    }

    /**
     * Removes a remembered frame.
     *
     * @param pageIndex Page position.
     * @param coordinates Source expected to still be current, or `null` for an unconditional remove.
     */
    fun forget(pageIndex: Int, coordinates: LayoutCoordinates? = null) {
        // Only removes the frame if it still belongs to the given coordinates, so a stale layout
        // being disposed cannot drop a frame a newer layout already placed for the same index.
        if (coordinates != null && frames[pageIndex]?.coordinates !== coordinates) return
        frames -= pageIndex
    }

    /** Converts a source position into the nearest page frame and its local coordinate. */
    fun locate(from: LayoutCoordinates, position: Offset): Pair<Int, Offset>? {
        if (!from.isAttached) return null
        val root = from.localToWindow(position)
        var best: Pair<Int, Offset>? = null
        var bestDistance = Float.MAX_VALUE

        frames.forEach { (index, frame) ->
            if (!frame.coordinates.isAttached) return@forEach

            val local = frame.coordinates.windowToLocal(root)
            val width = frame.coordinates.size.width.toFloat()
            val height = frame.coordinates.size.height.toFloat()

            val dx = when {
                local.x < 0f -> -local.x
                local.x > width -> local.x - width
                else -> 0f
            }
            val dy = when {
                local.y < 0f -> -local.y
                local.y > height -> local.y - height
                else -> 0f
            }
            // Distance to a page's box is weighted so being off along the flow axis costs 1000
            // times more than being off across it; a point beside one page then picks that page
            // over its neighbour further along the flow.
            val distance = if (flow?.horizontal == true) dx * ALONG_WEIGHT + dy else dy * ALONG_WEIGHT + dx

            if (distance < bestDistance) {
                bestDistance = distance
                // The point is clamped into the page box before mapping, so a position outside
                // every page still yields a point on the nearest page's edge.
                best = index to frame.inverse.map(
                    Offset(
                        x = local.x.coerceIn(0f, width),
                        y = local.y.coerceIn(0f, height),
                    ),
                )
            }
        }
        return best
    }

    /** Publishes the marker position reported while a drag is captured. */
    fun move(id: String, colorArgb: Int, from: LayoutCoordinates, position: Offset) {
        val found = locate(from, position) ?: return
        over = Over(id, colorArgb, found.first, found.second)
    }

    /** Clears only the marker owned by the drag that ended. */
    fun end(id: String) {
        // A drag that ended does not clear a marker another drag has since published.
        if (over?.id == id) over = null
    }

    /** Begins tracking a finger whose movement may scroll under a fixed pointer. */
    fun hold(id: String, colorArgb: Int, from: LayoutCoordinates, position: Offset) {
        move(id, colorArgb, from, position)
        held = Held(id, colorArgb, from, position)
    }

    /** Stops tracking captured finger positions. */
    fun letGo() {
        held = null
    }

    /**
     * Continuously drives list autoscroll while the captured finger stays in an edge band.
     */
    suspend fun scrollAtEdges(list: LazyListState) {
        // collectLatest cancels the running loop whenever the held finger changes or is released,
        // so only the newest hold drives scrolling.
        snapshotFlow { held }.collectLatest { current ->
            if (current == null) return@collectLatest
            while (true) {
                withFrameNanos { }

                val step = edgeScroll(current.from, current.position)
                // Leaving the edge band ends this loop; it restarts only when held changes again.
                if (step == 0f) return@collectLatest

                // Keep the scroll within the flow's limits.
                list.scrollBy(flow?.clampWithin(list.place(), step) ?: step)
                // After scrolling, the same window position now lies over different page content,
                // so the marker is relocated though the finger did not move.
                move(current.id, current.colorArgb, current.from, current.position)
            }
        }
    }

    /**
     * Autoscroll step for a pointer at [position] in [from]: negative near the start edge of the
     * viewport, positive near the end, and 0 outside the edge bands or without a viewport.
     */
    fun edgeScroll(from: LayoutCoordinates, position: Offset): Float {
        val viewport = viewport ?: return 0f
        if (!from.isAttached || !viewport.isAttached) return 0f

        val local = viewport.windowToLocal(from.localToWindow(position))
        val along = flow?.mainOf(local) ?: local.y
        val axis = if (flow?.horizontal == true) viewport.size.width else viewport.size.height
        val length = axis.toFloat()
        // The band is at most a quarter of the viewport so the two bands never overlap; a 120 px
        // viewport gets 30 px bands.
        val zone = min(EDGE, length / 4f)

        val step = when {
            // Speed grows linearly with depth into the band: with a 48 px band, a pointer 12 px
            // from the start edge gives -(36 / 48 × 28) = -21.
            along < zone -> -min(MAX_STEP, (zone - along) / zone * MAX_STEP)
            along > length - zone -> min(MAX_STEP, (along - (length - zone)) / zone * MAX_STEP)
            else -> 0f
        }

        // Steps under one pixel count as zero, which also ends the autoscroll loop.
        return if (abs(step) >= 1f) step else 0f
    }

    private class Frame(
        val coordinates: LayoutCoordinates,
        val matrix: Matrix,
    ) {
        /**
         * The matrix values are copied before inverting so the caller's matrix is left unchanged;
         * the inverse is computed once per placement rather than on every locate.
         */
        val inverse: Matrix = Matrix(matrix.values.copyOf()).also { it.invert() }
    }

    private class Held(
        val id: String,
        val colorArgb: Int,
        val from: LayoutCoordinates,
        val position: Offset,
    )

    data class Over(
        val id: String,
        val colorArgb: Int,
        val pageIndex: Int,
        val point: Offset,
    )

    companion object {
        /** Maximum per-frame autoscroll distance, in pixels. */
        const val MAX_STEP = 28f

        /** Width of the edge band that activates autoscroll. */
        const val EDGE = 48f

        /** Weight of the distance along the flow axis when picking the nearest page. */
        private const val ALONG_WEIGHT = 1000f
    }
}
