package com.bradania.desktop.reader

import android.util.Size
import androidx.compose.ui.unit.IntRect
import kotlin.math.min

/**
 * Rejilla de teselas de una página a una escala, con tamaño de tesela fijo. Cada tesela se
 * sitúa en píxeles de la página escalada (`tile.left, tile.top`).
 */
data class TileGrid(
    val pageIndex: Int,
    val scale: Float,
    val widthPx: Int,
    val heightPx: Int,
    val tileSize: Int = TILE_SIZE,
) {
    /**
     * Ceiling division, so a partial last column still gets a tile: widthPx 1100 with tileSize 512
     * gives 3 columns.
     */
    val columns: Int get() = (widthPx + tileSize - 1) / tileSize
    val rows: Int get() = (heightPx + tileSize - 1) / tileSize
    val pixels: Long get() = widthPx.toLong() * heightPx

    fun tile(column: Int, row: Int): Tile {
        val left = column * tileSize
        val top = row * tileSize
        return Tile(
            column = column,
            row = row,
            left = left,
            top = top,
            width = min(tileSize, widthPx - left),
            height = min(tileSize, heightPx - top),
        )
    }

    /**
     * Teselas que intersecan el rect **visible** (coords de contenido, 0..`widthPx`/`heightPx`),
     * ordenadas por cercanía al centro para que se llenen desde dentro.
     */
    fun tilesIn(visible: IntRect): List<Tile> {
        // Clamp to the page first, so a visible rect that pans past an edge never asks for tiles
        // outside the grid.
        val l = visible.left.coerceAtLeast(0)
        val t = visible.top.coerceAtLeast(0)
        val r = visible.right.coerceAtMost(widthPx)
        val b = visible.bottom.coerceAtMost(heightPx)
        // A rect that misses the page, or has zero size, yields no tiles.
        if (r <= l || b <= t) return emptyList()
        val centerX = (l + r) / 2f
        val centerY = (t + b) / 2f
        val firstCol = l / tileSize
        // right and bottom are exclusive, hence the -1: r = 1024 ends in column 1, not 2.
        val lastCol = (r - 1) / tileSize
        val firstRow = t / tileSize
        val lastRow = (b - 1) / tileSize
        val result = ArrayList<Tile>()
        for (row in firstRow..lastRow) for (column in firstCol..lastCol) {
            result.add(tile(column, row))
        }
        // Sorting by squared distance from the visible center to each tile's center avoids sqrt
        // and keeps the same order.
        return result.sortedBy { tile ->
            val dx = tile.left + tile.width / 2f - centerX
            val dy = tile.top + tile.height / 2f - centerY
            dx * dx + dy * dy
        }
    }

    data class Tile(
        val column: Int,
        val row: Int,
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
    )

    companion object {
        const val TILE_SIZE = 512

        fun of(pageIndex: Int, size: Size, scale: Float): TileGrid = TileGrid(
            pageIndex = pageIndex,
            scale = scale,
            widthPx = (size.width * scale).toInt().coerceAtLeast(1),
            heightPx = (size.height * scale).toInt().coerceAtLeast(1),
        )
    }
}
