/*
 * Serves whole-page and tile bitmaps for one open document, and renders through OpenPdfDocument
 * only on a cache miss. acquirePage and acquireTile try the store first. On a miss they go to
 * rendered, which starts or joins one async job per key on the supplied scope, publishes the
 * bitmap to the store and gives each waiter its own retained handle. Every returned Handle is a
 * borrow that the caller must release, as page and prefetch do. Besides the store, the only
 * mutable state is the flights map, guarded by its own lock; every key in the store carries this
 * instance as owner.
 */
package com.bradania.zotero.pdf

import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.desktop.reader.BitmapStore
import com.bradania.desktop.reader.RenderBudget
import com.bradania.desktop.reader.TileGrid
import com.bradania.mendeley.pdf.PdfViewport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.math.roundToInt

/**
 * Caches page and tile renders as [ImageBitmap]s in a [BitmapStore]. The store
 * has two modes:
 *
 *  * **Pooled** (no explicit [maxBytes]) — backed by the shared
 *    [RenderBudget.store].
 *  * **Private** (an explicit [maxBytes] cap) — its own store, so its entries
 *    cannot evict pages held in the shared one.
 *
 * Every entry is scoped to this cache instance, so two documents share one LRU
 * without racing on the same key. Concurrent requests for one key coalesce to a
 * single render: the first request starts it and later ones await that same job.
 */
class PageRenderCache(
    private val document: OpenPdfDocument,
    private val scope: CoroutineScope,
    /** An explicit budget makes this a private store. */
    maxBytes: Long? = null,
    /**
     * Largest page, in pixels, this cache will rasterise in one piece. Beyond it
     * [acquirePage] returns null and tiles take over. Defaults to
     * [MAX_PRIVATE_PAGE_PIXELS] for a private store, otherwise to what the pooled
     * budget affords.
     */
    maxPagePixels: Long? = null,
    /** Leaves the file's own annotations out of the drawing. */
    private val hideEmbeddedAnnotations: Boolean = false,
) {

    /**
     * The choice is fixed at construction; evictAll and sizeBytes touch only this instance's
     * entries in whichever store is picked.
     */
    private val store: BitmapStore =
        if (maxBytes != null) BitmapStore(maxBytes, 1.0) else RenderBudget.store

    /**
     * Only acquirePage checks against this, on each request; tiles are never held to it.
     */
    val maxPagePixels: Long =
        maxPagePixels
            ?: if (maxBytes != null) MAX_PRIVATE_PAGE_PIXELS
               else RenderBudget.wholePagePixelsFor(store.maxBytes)

    /**
     * In-flight renders by key, so concurrent acquirePage or acquireTile calls for one key share
     * one job; each entry removes itself when its job completes.
     */
    private val flights = HashMap<BitmapStore.Key, Flight>()

    /** The image for (page, scale) if it is cached right now, without rendering. */
    fun peek(pageIndex: Int, scale: Float): ImageBitmap? = store.peek(pageKey(pageIndex, scale))

    /** Borrow the cached (page, scale) render, or null. */
    fun acquire(pageIndex: Int, scale: Float): BitmapStore.Handle? =
        store.acquire(pageKey(pageIndex, scale))

    /** The sharpest whole-page render this cache holds, whatever its scale. */
    fun acquireSharpest(pageIndex: Int): BitmapStore.Handle? =
        store.acquireLargest(this, pageIndex)

    /** Pixel count of [pageIndex] at [scale]. */
    suspend fun pagePixels(pageIndex: Int, scale: Float): Long {
        // Only the size is read, so nothing is rendered. For example, a 612 × 792 point page at
        // scale 2 gives 1224 × 1584 = 1,938,816 pixels.
        val size = document.pageSizePoints(pageIndex)
        // Truncation floored at 1 keeps a tiny page or scale from producing a zero-sized bitmap.
        val width = (size.width * scale).toInt().coerceAtLeast(1)
        val height = (size.height * scale).toInt().coerceAtLeast(1)
        return width.toLong() * height.toLong()
    }

    /**
     * Borrow the whole page at [scale], rendering and caching it if absent. Null
     * when the page is too large for one bitmap ([maxPagePixels]) or rendering
     * cannot finish; the tile layer then carries the zoom.
     */
    suspend fun acquirePage(pageIndex: Int, scale: Float): BitmapStore.Handle? {
        val key = pageKey(pageIndex, scale)
        // A hit comes back already retained, with no size check and no render.
        store.acquire(key)?.let { return it }
        val size = document.pageSizePoints(pageIndex)
        // These are the same dimensions pagePixels computes, and the bitmap is rendered at exactly
        // this size.
        val width = (size.width * scale).toInt().coerceAtLeast(1)
        val height = (size.height * scale).toInt().coerceAtLeast(1)
        // The long product avoids Int overflow. For example, 3000 × 2500 = 7,500,000 is over the
        // 6,000,000 private ceiling, so the page is left to tiles.
        if (width.toLong() * height.toLong() > maxPagePixels) return null
        // The viewport starts at the page origin and covers the whole page; shouldContinue is
        // passed to the renderer so it can stop once no caller waits.
        return rendered(key) { shouldContinue ->
            document.render(
                PdfViewport(
                    pageIndex, scale,
                    0f, 0f, width, height,
                ),
                shouldContinue,
                hideEmbeddedAnnotations,
            )
        }
    }

    /**
     * Borrow the one [tile] of [grid], rendering and caching it if absent, sharing
     * one in-flight render between concurrent callers just as [acquirePage] does
     * for a page.
     */
    suspend fun acquireTile(
        grid: TileGrid,
        tile: TileGrid.Tile,
    ): BitmapStore.Handle? {
        // Tiles share the page and milliscale of the whole-page key and differ only by the tile
        // id. Two scales that round to the same thousandth share an entry.
        val key = BitmapStore.Key(this, grid.pageIndex, scaleMilli(grid.scale), BitmapStore.tileId(tile.column, tile.row))
        // A cached tile is returned without rendering and without any pixel ceiling check.
        store.acquire(key)?.let { return it }
        return rendered(key) { shouldContinue ->
            document.renderTile(
                grid.pageIndex,
                grid.scale,
                tile.left, tile.top,
                tile.width, tile.height,
                shouldContinue,
            )
        }
    }

    /** Borrow a tile only if it is already in the store, without rendering it. */
    fun peekTile(grid: TileGrid, tile: TileGrid.Tile): BitmapStore.Handle? =
        store.acquire(BitmapStore.Key(this, grid.pageIndex, scaleMilli(grid.scale), BitmapStore.tileId(tile.column, tile.row)))

    /** Page image at [scale], rendering off the main thread and caching the result. */
    suspend fun page(pageIndex: Int, scale: Float): ImageBitmap? =
        acquirePage(pageIndex, scale)?.let { handle -> handle.image.also { handle.release() } }

    /** Warm the cache for [pages] on the current coroutine. */
    suspend fun prefetch(pages: Iterable<Int>, scale: Float) {
        // Indices outside the document are skipped rather than rendered.
        val count = document.pageCount()
        for (index in pages) {
            // Pages already held at this scale are passed over without taking a handle.
            if (index in 0 until count && peek(index, scale) == null) {
                // The handle is released at once, so a warmed page stays in the store without
                // being held; a page over the ceiling gives null and is not tiled here.
                acquirePage(index, scale)?.release()
            }
        }
    }

    /** Drop this document's entries. */
    fun evictAll() {
        // Every key carries this instance as owner, so only this document's pages and tiles go;
        // other caches in a pooled store keep theirs.
        store.removeOwner(this)
    }

    /**
     * Counted by the store on each read, over the entries it holds for this owner.
     */
    val sizeBytes: Long
        get() = store.cachedBytesOf(this)

    /**
     * Run one render per key at a time. Concurrent callers ([acquirePage] and
     * [acquireTile] alike) coalesce onto a single in-flight [render]; the work
     * publishes its result to the store for later reuse. The callback handed to
     * [render] reports false once the last waiter drops, so the render can stop
     * early.
     */
    private suspend fun rendered(
        key: BitmapStore.Key,
        render: suspend (shouldContinue: () -> Boolean) -> ImageBitmap?,
    ): BitmapStore.Handle? {
        // Joining and creating happen under one lock, so two callers for the same key never start
        // two renders. A finished job is never joined; a new flight replaces it.
        val flight = synchronized(flights) {
            // An active flight is joined by counting one more waiter under the lock; a missing or
            // finished one falls through to a new flight.
            flights[key]?.takeIf { it.job.isActive }?.also { it.waiters++ }
                ?: Flight().also { created ->
                    created.waiters = 1
                    // The job belongs to scope, not to the caller's coroutine, so cancelling a
                    // waiter never cancels the render; it ends early only through shouldContinue
                    // or when scope itself is cancelled.
                    created.job = scope.async(Dispatchers.Default) {
                        // A failed or cancelled render is turned into a null result. Waiters then
                        // fall back to a plain store lookup instead of throwing.
                        val bitmap = runCatching {
                            // The check reads the live waiter count. Once every caller has left
                            // the finally block, the render sees false and can stop.
                            render { created.waiters > 0 }
                        }.getOrNull() ?: return@async null
                        // Publish, then hand one reference back: the next waiter
                        // or a later lookup gets it, and a budget can sweep it.
                        store.put(key, bitmap).let { stored ->
                            val entry = stored.entry
                            // The reference from put is released right away, so the store keeps
                            // the only hold. Each waiter takes its own reference in retain.
                            stored.release()
                            // The job yields the entry rather than a handle, so each waiter can
                            // retain it independently.
                            entry
                        }
                    }
                    // The completion handler is attached after the flight is in the map. A job
                    // that finishes early still removes its own entry.
                    flights[key] = created
                    created.job.invokeOnCompletion {
                        // Removes only this flight. If a newer flight already holds the key, it
                        // stays in the map.
                        synchronized(flights) { flights.remove(key, created) }
                    }
                }
        }
        // Every caller, including the one that created the flight, waits here on the same job.
        return try {
            val entry = flight.job.await()
            // The entry may already have been evicted between completion and this point. In that
            // case retain gives null and the key is looked up again, which can also return null.
            if (entry != null) store.retain(entry) ?: store.acquire(key) else store.acquire(key)
        } finally {
            // The decrement runs even when await is cancelled. That way an abandoned render learns
            // it has no waiters left.
            synchronized(flights) { flight.waiters-- }
        }
    }

    /**
     * waiters is changed only under the flights lock. It is volatile so the render thread sees
     * drops without taking that lock.
     */
    private class Flight { lateinit var job: Deferred<BitmapStore.Entry?>; @Volatile var waiters = 0 }

    /**
     * Whole-page keys carry no tile id, which keeps them apart from the tile keys built in
     * acquireTile and peekTile.
     */
    private fun pageKey(pageIndex: Int, scale: Float) =
        BitmapStore.Key(this, pageIndex, scaleMilli(scale))

    /**
     * For example, key(3, 1.5f) has milliscale 1500 and gives (3 shl 32) or 1500 = 12884903388;
     * the mask stops a negative milliscale from filling the page bits with ones.
     */
    companion object {
        /** A scale keys by its milliscale, rounded to the nearest thousandth. */
        fun scaleMilli(scale: Float) = (scale * 1000f).roundToInt()

        /** Cache key for one page at one scale: the page in the high 32 bits, the milliscale in the low. */
        fun key(page: Int, scale: Float): Long =
            (page.toLong() shl 32) or (scaleMilli(scale).toLong() and 0xffffffffL)

        /** The ceiling for one whole-page bitmap under a *private* store. */
        private const val MAX_PRIVATE_PAGE_PIXELS = 6_000_000L
    }
}
