/*
 * Decides how one page of the PDF list is painted, and drives the asynchronous loading of its
 * bitmaps into a PageLayer. The layer is remembered per page index and cache, and the TileGrid per
 * index, page size and zoom. Comparing the grid's pixel count with the cache's maxPagePixels picks
 * tiled or whole-page rendering. One LaunchedEffect keeps the layer's base image current. A second
 * effect follows the visible area through derivedStateOf and loads tiles into the layer. Both
 * effects are keyed on the layer, the grid and the tiled flag, so a change of page, cache, size or
 * zoom cancels their loads in progress and starts them again.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.pdf.PageRenderCache
import kotlinx.coroutines.flow.first

/**
 * Remembers the [PageLayer] and [TileGrid] for page [index] and keeps the layer fed.
 *
 * A page too large for the cache to hold as one bitmap is tiled: it shows a low-scale base
 * (or the sharpest render already cached) and its visible tiles are decoded on top of it.
 * Any other page gets a single render at the current zoom; while [pace] reports a fast
 * scroll, a coarse render stands in and the sharp one is only requested once scrolling
 * settles.
 */
@Composable
internal fun rememberPageLayer(
    state: ReaderState,
    index: Int,
    pxPerPoint: Float,
    pace: ScrollPace?,
): Pair<PageLayer, TileGrid> {
    val cache = state.cache
    val layout = state.pageSizes[index]
    // A new index or cache gives a new layer, and since both effects are keyed on it, they restart
    // as well.
    val layer = remember(index, cache) { PageLayer() }
    // Keyed on the layer, so a new index or cache releases the old layer before the new one is
    // used.
    DisposableEffect(layer) { onDispose { layer.dispose() } }
    // The grid depends on the zoom, so every zoom change gives a new grid, a fresh tiled test and
    // new runs of both effects.
    val grid = remember(index, layout, pxPerPoint) { TileGrid.of(index, layout, pxPerPoint) }
    // With no cache, a page is never tiled, whatever its size.
    val tiled = cache != null && grid.pixels > cache.maxPagePixels
    // Written on every composition, so the layer's flag always follows the current size test.
    layer.tiled = tiled

    // The slot's base image: for a tiled page a low-scale base, otherwise the page at the
    // current zoom, with a coarse render standing in while scrolling fast.
    LaunchedEffect(layer, grid, tiled) {
        // Without a cache nothing is loaded, and the layer keeps whatever base it already has.
        val pool = cache ?: return@LaunchedEffect
        if (tiled) {
            // Show the sharpest render already cached right away, if there is one.
            if (layer.base == null) {
                // The two null checks let a cached render take precedence, so the base is rendered
                // only when none exists at any scale.
                pool.acquireSharpest(index)?.let(layer::showBase)
            }
            // Otherwise render a base at the scale that fits the page.
            if (layer.base == null) {
                pool.acquirePage(index, PageLayer.baseScale(layout, pxPerPoint))?.let(layer::showBase)
            }
            return@LaunchedEffect
        }
        pool.acquire(index, pxPerPoint)?.let {
            layer.showBase(it)
            // Clears any tiles left from when the page was tiled at an earlier zoom.
            layer.retainTiles(null, emptyList()) // drop leftover tiles
            return@LaunchedEffect
        }
        // Not cached at this zoom: show the nearest cached render meanwhile.
        if (layer.base == null) {
            pool.acquireSharpest(index)?.let(layer::showBase)
        }
        // The scroll-pace wait applies only when a ScrollPace is given; with a null pace the sharp
        // render is requested straight away.
        if (pace != null && pace.fast) {
            // This coarse render is drawn at half the zoom, and only when no base at all could be
            // shown yet.
            if (layer.base == null) { // first paint: cheap placeholder
                pool.acquirePage(index, pxPerPoint * FAST_SCROLL_SCALE)?.let(layer::showBase)
            }
            // Hold back the sharp render until scrolling settles.
            snapshotFlow { pace.fast }.first { !it }
        }
        // Sharp render at the exact zoom; a null result is requested once more.
        (pool.acquirePage(index, pxPerPoint) ?: pool.acquirePage(index, pxPerPoint))?.let {
            layer.showBase(it)
            layer.retainTiles(null, emptyList())
        }
    }

    // The tiles of a tiled page inside its visible area; empty for a non-tiled page.
    val visibleTiles by remember(layer, grid, tiled) {
        derivedStateOf {
            // A null visible area gives no tiles, as does any page that is not tiled.
            if (tiled) layer.visible?.let(grid::tilesIn).orEmpty() else emptyList()
        }
    }

    // Fill that tile set: each missing tile is taken from the cache or decoded, then added to
    // the layer; tiles no longer visible are dropped afterwards.
    LaunchedEffect(layer, grid, tiled, visibleTiles) {
        // The cache is checked here as well, because the tile calls below need it.
        if (!tiled || cache == null) return@LaunchedEffect
        // Tiles are fetched one after another, in the order tilesIn returns them, and a restart of
        // the effect stops the loop partway.
        for (tile in visibleTiles) {
            // Tiles already on the layer are skipped, so a change in the visible set decodes only
            // the newly visible tiles.
            if (layer.hasTile(grid, tile)) continue
            (cache.peekTile(grid, tile) ?: cache.acquireTile(grid, tile))
                ?.let { layer.addTile(PageLayer.ShownTile(grid, tile, it)) }
        }
        // Runs only after the loop, so tiles that have gone out of view stay on screen until every
        // visible tile has been tried.
        layer.retainTiles(grid, visibleTiles)
    }

    // Returned as a pair so the caller draws the layer against the same grid its tiles were loaded
    // for.
    return layer to grid
}

/** Scale factor of the coarse render shown while a page scrolls fast. */
private const val FAST_SCROLL_SCALE = 0.5f
