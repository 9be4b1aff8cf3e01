package com.bradania.desktop.reader

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * A byte-bounded LRU cache of bitmaps — page images ([Key.tile] = [WHOLE_PAGE])
 * and tiles alike — keyed by owner, page, zoom slot and tile.
 *
 * Bitmaps are handed out as [Handle]s; a held entry is never evicted. An entry
 * that is neither cached nor held is closed after a grace period
 * ([CLOSE_GRACE_NANOS]) by a background sweeper, so a bitmap still being drawn
 * in the current frame keeps its pixels. [removeOwner] drops an owner's whole
 * family at once.
 *
 * Besides the [maxBytes] cap, unheld cached bytes are kept below
 * [spareFraction] of the cap, and below nothing at all while [underPressure]
 * reports memory pressure.
 */
class BitmapStore(
    val maxBytes: Long,
    private val spareFraction: Double = 0.5,
    private val underPressure: () -> Boolean = { false },
    private val clock: () -> Long = System::nanoTime,
) {
    companion object {
        /** The [Key.tile] of a full-page bitmap rather than one canvas tile. */
        const val WHOLE_PAGE = -1L

        /** How long an entry that nobody references stays open before it is closed. */
        const val CLOSE_GRACE_NANOS = 500_000_000L

        /** How often [underPressure] is asked at most. */
        private const val PRESSURE_POLL_NANOS = 1_000_000_000L

        /**
         * A daemon thread, so pending sweeps do not keep the JVM alive. It is shared by all
         * stores.
         */
        private val sweeper: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor {
                Thread(it, "bradania-bitmap-sweeper").apply { isDaemon = true }
            }
        }

        /** Packs tile coordinates into a [Key.tile]. */
        fun tileId(column: Int, row: Int): Long = (column.toLong() shl 32) or (row.toLong() and 0xFFFFFFFFL)
    }

    data class Key(
        /** What the entry belongs to; [removeOwner] drops all of its entries. */
        val owner: Any,
        val page: Int,
        /** The zoom slot's scale in thousandths. */
        val scaleMilli: Int,
        /** [WHOLE_PAGE], or a [tileId]. */
        val tile: Long = WHOLE_PAGE,
    )

    class Entry internal constructor(val key: Key, val image: ImageBitmap) {
        val width: Int = image.width
        val height: Int = image.height
        /**
         * Four bytes per pixel. For example, 1000×800 gives 3,200,000 bytes, and acquireLargest
         * divides by 4 to get back to pixels.
         */
        val bytes: Long = width.toLong() * height * 4

        internal var holds = 0

        /** Whether the map still references this entry. */
        internal var cached = true
        internal var closed = false

        /** Clock time the entry became closable, or 0 while it is not waiting to be closed. */
        internal var closableSince = 0L
    }

    private val lock = Any()
    // Access order: every get, including those in peek and acquire, moves the entry to the tail,
    // so iteration runs from least to most recently used, which trimLocked relies on.
    private val entries = LinkedHashMap<Key, Entry>(64, 0.75f, true)

    /** Entries waiting out their grace period before being closed. */
    private val closing = ArrayList<Entry>()

    /** Sum of the bytes of the entries the map still references. */
    private var cached = 0L

    /** The part of [cached] that is also held. */
    private var cachedHeld = 0L
    private var held = 0L
    private var live = 0L
    private var peakLive = 0L
    private var pressureCheckedAt = Long.MIN_VALUE
    private var pressured = false

    @Volatile
    private var sweepScheduled = false

    val cachedBytes: Long get() = synchronized(lock) { cached }

    /** Bytes of bitmaps someone still holds a [Handle] to. */
    val heldBytes: Long get() = synchronized(lock) { held }

    /** Bytes of bitmaps that have not been closed yet, cached or not. */
    val liveBytes: Long get() = synchronized(lock) { live }

    /** [liveBytes]'s high-water mark since the last [resetPeak]. */
    val peakLiveBytes: Long get() = synchronized(lock) { peakLive }

    /** Re-baselines the high-water mark to the current [liveBytes]. */
    fun resetPeak() = synchronized(lock) { peakLive = live }

    /** The cached bitmap for [key] without holding it, or null. */
    fun peek(key: Key): ImageBitmap? = synchronized(lock) { entries[key]?.image }

    /** A held view of the bitmap for [key], or null. */
    fun acquire(key: Key): Handle? = synchronized(lock) {
        val entry = entries[key] ?: return null
        hold(entry)
    }

    /** Another hold on [entry], or null once it has been closed. */
    fun retain(entry: Entry): Handle? = synchronized(lock) {
        // A closed bitmap has lost its pixels, so it cannot be held again.
        if (entry.closed) null else hold(entry)
    }

    /**
     * The cached whole-page bitmap with the most pixels for [page], provided it
     * fits [maxPixels]. Returns null when nothing on offer fits.
     */
    fun acquireLargest(owner: Any, page: Int, maxPixels: Long = Long.MAX_VALUE): Handle? = synchronized(lock) {
        entries.values
            .filter { it.key.owner == owner && it.key.page == page && it.key.tile == WHOLE_PAGE && it.bytes / 4 <= maxPixels }
            .maxByOrNull { it.bytes }
            ?.let { hold(it) }
    }

    fun put(key: Key, image: ImageBitmap): Handle = synchronized(lock) {
        // Replacing a key evicts the old entry. Its holders keep it open until they release it.
        entries.remove(key)?.let { evicted(it) }
        val entry = Entry(key, image)
        entries[key] = entry
        cached += entry.bytes
        live += entry.bytes
        peakLive = max(peakLive, live)
        // The new entry is held before trimming, so the trim cannot evict it.
        val handle = hold(entry)
        trimLocked()
        handle
    }

    fun removeOwner(owner: Any) = synchronized(lock) {
        val it = entries.values.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.key.owner == owner) {
                it.remove()
                evicted(entry)
            }
        }
        sweepLocked()
    }

    fun cachedBytesOf(owner: Any): Long = synchronized(lock) {
        entries.values.sumOf { if (it.key.owner == owner) it.bytes else 0L }
    }

    /** Drops every unheld entry and closes whatever is closable right away, without a grace period. */
    fun relieve() = synchronized(lock) {
        val it = entries.values.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.holds <= 0) {
                it.remove()
                evicted(entry)
            }
        }
        // A grace of 0 closes every waiting unheld entry at once, including ones queued by earlier
        // evictions.
        sweepLocked(0L)
    }

    fun sweep() = synchronized(lock) { sweepLocked() }

    private fun hold(entry: Entry): Handle {
        val before = entry.holds
        entry.holds = before + 1
        if (before == 0) {
            held += entry.bytes
            if (entry.cached) cachedHeld += entry.bytes
            // Holding an entry again takes it off the closing queue, so a bitmap revived during
            // its grace period is never closed under its holder.
            if (entry.closableSince != 0L) {
                entry.closableSince = 0L
                closing.remove(entry)
            }
        }
        return Handle(this, entry)
    }

    internal fun release(entry: Entry) = synchronized(lock) {
        if (entry.holds > 0) {
            entry.holds--
            if (entry.holds == 0) {
                held -= entry.bytes
                // An entry already evicted has nobody left once its last hold goes, so its grace
                // period starts now.
                if (entry.cached) cachedHeld -= entry.bytes else markClosable(entry)
            }
            trimLocked()
        }
    }

    /**
     * Takes an entry out of the map: its bytes stop counting against the cap.
     * An unheld entry starts its grace period before being closed.
     */
    private fun evicted(entry: Entry) {
        // The cached flag makes eviction run at most once per entry, so the byte counters are
        // never subtracted twice.
        if (!entry.cached) return
        entry.cached = false
        cached -= entry.bytes
        if (entry.holds > 0) cachedHeld -= entry.bytes else markClosable(entry)
    }

    private fun markClosable(entry: Entry) {
        // A closableSince of 0 means not queued, so an entry is never added to closing twice.
        if (entry.closed || entry.closableSince != 0L) return
        entry.closableSince = clock()
        closing += entry
        scheduleSweep()
    }

    private fun scheduleSweep() {
        if (sweepScheduled) return
        sweepScheduled = true
        // Runs a little after the grace period so the entries queued now are due.
        sweeper.schedule({
            // The flag is cleared before the sweep, so an entry queued while this run is underway
            // can schedule the next run.
            sweepScheduled = false
            val again = synchronized(lock) {
                sweepLocked()
                closing.isNotEmpty()
            }
            // A sweep is scheduled again while entries are still waiting out their grace, so none
            // is left open indefinitely.
            if (again) synchronized(lock) { scheduleSweep() }
        }, 550_000_000L, TimeUnit.NANOSECONDS)
    }

    /**
     * Evicts least-recently-used unheld entries until [cached] fits [maxBytes]
     * and the unheld cached bytes fit their share of it — none at all while the
     * platform reports memory pressure.
     */
    private fun trimLocked() {
        val now = clock()
        // The sentinel check forces the first poll, because now minus Long.MIN_VALUE overflows and
        // cannot be trusted to reach the interval.
        if (now - pressureCheckedAt >= PRESSURE_POLL_NANOS || pressureCheckedAt == Long.MIN_VALUE) {
            pressureCheckedAt = now
            // A throwing callback counts as no pressure, so trimming still runs.
            pressured = runCatching(underPressure).getOrDefault(false)
        }
        // Under pressure every unheld cached byte is over the limit, so all unheld entries are
        // evicted.
        val spareLimit = if (pressured) 0L else (maxBytes * spareFraction).toLong()
        var spare = cached - cachedHeld
        val it = entries.values.iterator()
        // Held entries are skipped rather than stopping the walk, so the loop can end with cached
        // still above maxBytes when everything left is held.
        while ((cached > maxBytes || spare > spareLimit) && it.hasNext()) {
            val eldest = it.next()
            if (eldest.holds <= 0) {
                it.remove()
                // Only unheld entries are removed here, so spare drops by their bytes while
                // cachedHeld stays the same and the loop condition stays current.
                spare -= eldest.bytes
                evicted(eldest)
            }
        }
        sweepLocked()
    }

    /** Closes the entries whose grace period of [graceNanos] is over; requeued or re-held ones leave the queue. */
    private fun sweepLocked(graceNanos: Long = CLOSE_GRACE_NANOS) {
        if (closing.isEmpty()) return
        val now = clock()
        val it = closing.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            // An entry that was re-held or put back in the map since it was queued is dropped from
            // the queue without being closed.
            if (entry.holds > 0 || entry.cached) {
                it.remove()
                entry.closableSince = 0L
                continue
            }
            if (now - entry.closableSince >= graceNanos) {
                it.remove()
                entry.closed = true
                // live drops before the close is attempted, so a failing close still keeps the
                // count balanced.
                live -= entry.bytes
                runCatching { entry.image.asSkiaBitmap().close() }
            }
        }
    }

    /**
     * A hold on a bitmap shared between the store and the views displaying it.
     * The store never evicts an entry while a handle on it is unreleased.
     * [release] is idempotent — a second call cannot unbalance the count.
     */
    @Stable
    class Handle internal constructor(
        private val store: BitmapStore,
        val entry: Entry,
    ) {
        val image: ImageBitmap get() = entry.image

        val key: Key get() = entry.key

        private val released = AtomicBoolean()

        fun release() {
            // compareAndSet lets only the first call through, even when two threads race.
            if (released.compareAndSet(false, true)) store.release(entry)
        }
    }
}
