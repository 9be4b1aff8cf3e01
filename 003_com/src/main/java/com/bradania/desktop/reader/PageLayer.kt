package com.bradania.desktop.reader

import android.util.Size
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The drawable content of one page: a small capped base bitmap plus any number of zoom tiles.
 *
 * Each item wraps a reference-counted handle, which is released when the item is replaced,
 * dropped or disposed.
 */
@Stable
internal class PageLayer {
    internal var base: BitmapStore.Handle? by mutableStateOf(null)
    internal var tiles: List<ShownTile> by mutableStateOf(emptyList())

    /**
     * The visible part of the page in the page's own coordinates, or null while the page is not
     * tiled or not on screen.
     */
    internal var visible: IntRect? by mutableStateOf(null)

    /** Whether this page shows tiles; without it no visible rect is tracked. */
    internal var tiled: Boolean = false

    /** Set by [dispose]; handles that arrive afterwards are released at once. */
    @Volatile
    private var disposed: Boolean = false

    /** A tile on show: which grid it cuts and where within that grid's page it sits. */
    @Stable
    class ShownTile(
        val grid: TileGrid,
        val tile: TileGrid.Tile,
        val handle: BitmapStore.Handle,
    )

    internal fun showBase(handle: BitmapStore.Handle) {
        if (disposed) {
            // The render finished after the page was disposed; drop it rather than hold
            // decoded bitmaps the item can no longer reach.
            handle.release()
            return
        }
        /**
         * The new handle is stored before the old one is released, so the base never refers to a
         * released handle.
         */
        val old = base
        base = handle
        /**
         * The same handle passed twice must not be released, or the live base would lose its
         * reference.
         */
        if (old !== handle) old?.release()
    }

    internal fun addTile(shown: ShownTile) {
        // Same rule as showBase: a tile arriving after dispose is released at once.
        if (disposed) {
            shown.handle.release()
            return
        }
        tiles = tiles + shown
    }

    internal fun hasTile(grid: TileGrid, tile: TileGrid.Tile): Boolean =
        tiles.any { it.grid == grid && it.tile.column == tile.column && it.tile.row == tile.row }

    /** Keeps the tiles of [grid] that are in [keep]; drops and releases every other tile. */
    internal fun retainTiles(grid: TileGrid?, keep: Collection<TileGrid.Tile>) {
        val (kept, dropped) = tiles.partition { shown ->
            shown.grid == grid &&
                keep.any { it.column == shown.tile.column && it.row == shown.tile.row }
        }
        // Leaves the state untouched when nothing is dropped, so readers of tiles see no new list.
        if (dropped.isEmpty()) return
        // The list is swapped before the handles are released, so no drawn tile refers to a
        // released bitmap.
        tiles = kept
        dropped.forEach { it.handle.release() }
    }

    internal fun dispose() {
        // Set first, so a base or tile arriving while the handles are released is dropped by
        // showBase or addTile.
        disposed = true
        base?.release(); base = null
        tiles.forEach { it.handle.release() }; tiles = emptyList()
    }

    /** Updates [visible] from the page's current position in the window. */
    fun onPositioned(coordinates: LayoutCoordinates) {
        // Only tiled pages track the visible rect.
        if (!tiled) {
            if (visible != null) visible = null
            return
        }
        val bounds = coordinates.boundsInWindow()
        // A page fully off screen has empty window bounds; it is treated as not visible.
        if (bounds.width <= 0f || bounds.height <= 0f) {
            visible = null
            return
        }
        // In the page's own coordinates.
        val topLeft = coordinates.windowToLocal(bounds.topLeft)
        val bottomRight = coordinates.windowToLocal(Offset(bounds.right, bounds.bottom))
        // Floor and ceil widen the rect outward, so a partly visible edge pixel still counts as
        // visible.
        val rect = IntRect(
            floor(topLeft.x).toInt(),
            floor(topLeft.y).toInt(),
            ceil(bottomRight.x).toInt(),
            ceil(bottomRight.y).toInt(),
        )
        // Writes only on change, so an unchanged position does not trigger recomposition.
        if (rect != visible) visible = rect
    }

    /** The base bitmap covers the whole page at [baseScale]; tiles drop straight on top. */
    fun DrawScope.drawPage(grid: TileGrid, colorFilter: ColorFilter?) {
        base?.let { base ->
            drawImage(
                image = base.image,
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                colorFilter = colorFilter,
            )
        }
        // Tiles of other grids are drawn first, scaled onto the current grid; the current grid's
        // tiles go on top at their own size.
        tiles.sortedBy { if (it.grid == grid) 1 else 0 }.forEach { shown ->
            if (shown.grid == grid) {
                drawImage(
                    image = shown.handle.image,
                    topLeft = Offset(shown.tile.left.toFloat(), shown.tile.top.toFloat()),
                    colorFilter = colorFilter,
                )
            } else {
                // Scale factor from the tile's grid to the current one; a tile cut at scale 2
                // shown on a grid of scale 3 gets ratio 1.5, so its 256-pixel edge covers 384.
                val ratio = grid.scale / shown.grid.scale
                // Edges are rounded, not the size, so neighbouring scaled tiles share a rounded
                // edge and leave no gap or overlap between them.
                val left = (shown.tile.left * ratio).roundToInt()
                val top = (shown.tile.top * ratio).roundToInt()
                val right = ((shown.tile.left + shown.tile.width) * ratio).roundToInt()
                val bottom = ((shown.tile.top + shown.tile.height) * ratio).roundToInt()
                drawImage(
                    image = shown.handle.image,
                    dstOffset = IntOffset(left, top),
                    dstSize = IntSize(right - left, bottom - top),
                    colorFilter = colorFilter,
                )
            }
        }
    }

    companion object {
        /** Upper bound on the pixel count of the base bitmap. */
        const val BASE_PIXELS = 1_500_000L
        fun baseScale(size: Size, scale: Float): Float {
            // Scale at which width times height equals BASE_PIXELS; a 1000 by 1500 page gives
            // sqrt(1.0), so 1.0.
            val natural = sqrt(BASE_PIXELS.toFloat() / (size.width.toFloat() * size.height))
            // Never above the requested scale, so a small page is not rendered larger than asked.
            return min(scale, natural)
        }
    }
}
