package com.bradania.mendeley.ink

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.observability.ReadingTally
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's handle on a document's Ink sidecar: a thin serialize-on-a-Mutex, parse-once wrapper
 * over the immutable primitives of [InkSidecarStore].
 *
 * A tap / erase mutates the sidecar bytes → the result is saved through the store → the model
 * adopts the updated bytes and bumps [revision]. Mutations serialize on a [Mutex] so two rapid
 * taps chain on the latest doc instead of racing a read-then-write.
 */
class InkDocModel(private val store: InkSidecarStore?) {
    /** The current sidecar bytes (updated after every load or adopt); null before load. */
    @Volatile
    var doc: ByteArray? = null
        private set

    /** The parsed view of [doc], memoized by byte identity. */
    @Volatile
    private var parsed: Parsed? = null

    /** Bumped on every adopt, so UI derived from the ink state re-evaluates. */
    var revision by mutableIntStateOf(0)
        /**
         * Compose state, so reading revision in composition subscribes to ink changes.
         */
        private set

    /** The telemetry tally, wired by the caller. */
    var tally: ReadingTally? = null

    // Loads and writes can overlap — the Mutex serializes them.
    private val lock = Mutex()

    /** Fired after every adopt. */
    var onChanged: (() -> Unit)? = null

    /** The parsed view of a [doc] snapshot: the PDF surface and the reading buckets, both lazy. */
    internal class Parsed(val bytes: ByteArray) {
        val pdf: PdfSurface by lazy { parsePdfSurface(bytes) }
        val reading: Map<Long, ReadingBucket> by lazy { parseReadingBuckets(bytes) }

        /** Eagerly parse both (called on Dispatchers.Default by [load]/[adoptLocked]) so the
         *  first read finds them ready; a failure is left to the lazy getters. */
        fun prime(): Parsed {
            // Failures are swallowed here; a property whose initializer threw stays uninitialized,
            // so the next access retries the parse and throws to that caller.
            runCatching { pdf }
            runCatching { reading }
            return this
        }
    }

    /** `true` when bound to a real sidecar; without one, mutations are skipped. */
    val persistent: Boolean get() = store != null

    /** The parsed view of [doc], memoized by byte identity. */
    private fun parsed(): Parsed? {
        val bytes = doc ?: return null
        val cached = parsed
        // Identity, not content, is the cache key: every load or adopt installs a new array, so a
        // stale parse is never reused for newer bytes, while equal bytes from another array just
        // parse again.
        if (cached != null && cached.bytes === bytes) return cached
        return Parsed(bytes).also { parsed = it }
    }

    /** Restore the ink sidecar: read it from the store and parse it on `Dispatchers.Default`,
     *  then publish the parse and the bytes. Does nothing without a store. */
    suspend fun load() {
        val store = store ?: return
        lock.withLock {
            val bytes = store.load()
            // Parse on Default before publishing.
            val primed = withContext(Dispatchers.Default) { bytes?.let { Parsed(it).prime() } }
            // The parse is published before the bytes so a reader that sees the new doc finds its
            // matching parse ready instead of building a fresh one on the caller's thread.
            this@InkDocModel.parsed = primed
            doc = bytes
        }
    }

    /** Adopt externally-updated bytes under the lock: saved through the store when there is
     *  one, then parsed and published; [revision] bumps and [onChanged] fires. */
    suspend fun adopt(updated: ByteArray) {
        lock.withLock { adoptLocked(updated) }
    }

    /** Atomic read-modify-write: [next] sees the latest doc bytes under the lock and its
     *  non-null result is adopted. Returns whether an update was adopted. */
    suspend fun adoptFrom(next: suspend (bytes: ByteArray?) -> ByteArray?): Boolean = lock.withLock {
        // Reading doc inside the lock means two racing callers chain, the second seeing the first
        // one's result; a null from next leaves everything untouched and reports false.
        val updated = next(doc) ?: return@withLock false
        adoptLocked(updated)
        true
    }

    /** Locked adopt body shared by [adopt], [adoptFrom] and the mutations. */
    private suspend fun adoptLocked(updated: ByteArray) {
        // Saving comes first: if the store throws, the exception leaves before doc, parsed or
        // revision change, so the in-memory state never runs ahead of what was written.
        store?.save(updated)
        // Warm the new doc's parse on Dispatchers.Default before publishing.
        val primed = withContext(Dispatchers.Default) { Parsed(updated).prime() }
        // Same order as load: parse before bytes, so parsed() finds the cache hit for the new doc.
        parsed = primed
        doc = updated
        revision++
        onChanged?.invoke()
    }

    /**
     * Apply an immutable sidecar primitive to the current bytes under the lock and adopt the
     * result (saved through the store before it is published). Does nothing without a store or
     * before a doc is loaded; a failure of [op] is logged with [tag] and leaves [doc] unchanged.
     */
    private suspend fun mutate(tag: String, op: (ByteArray) -> ByteArray) {
        // Checked before taking the lock so a store-less model never waits on it; the later
        // store!! calls inside op rely on this check.
        if (store == null) return
        lock.withLock {
            val base = doc ?: return@withLock
            // Only the op is caught here; a failure inside adoptLocked (the save or onChanged)
            // propagates to the caller rather than being logged.
            val result = runCatching { op(base) }
            result.onSuccess { adoptLocked(it) }
            result.exceptionOrNull()?.let { Log.e(TAG, "$tag failed", it) }
        }
    }

    /** Merges the ink carried in the portable [archive] into this paper's ink document. */
    suspend fun importMerged(archive: ByteArray) {
        val incoming = com.bradania.mendeley.archive.ArchiveFile.inkBytes(archive)
        mutate("import merge") { BradaniaCore.mergeInk(it, incoming) }
    }

    /** Add one freehand stroke to [pageIndex]. Returns the freshly-minted stroke id, or `null`
     *  when no new stroke appeared (no store, no doc or a failed write). */
    suspend fun addStroke(
        pageIndex: Int,
        documentId: String?,
        points: List<InkPoint>,
        colorHex: String,
        widthPt: Double,
    ): String? {
        // The id set is taken outside the lock, so a concurrent mutation between this snapshot and
        // the one after the write could make a foreign new stroke look like ours; firstOrNull
        // picks whichever new id the surface lists first.
        val before = pageStrokes(pageIndex).mapTo(HashSet()) { it.id }
        mutate("add stroke") {
            store!!.addStroke(
                it, pageIndex, documentId,
                points, colorHex, widthPt,
            )
        }
        // The new stroke is the one whose id wasn't there before.
        return pageStrokes(pageIndex).firstOrNull { it.id !in before }?.id
    }

    /** One stroke taken out by an erase: the stroke plus the page it was on. */
    class RemovedStroke(val pageIndex: Int, val stroke: StoredStroke)

    /**
     * Erase one stroke by [strokeId]. Returns the removed stroke and its page, or `null` when
     * the id is unknown.
     */
    suspend fun removeStroke(strokeId: String): RemovedStroke? {
        /**
         * The stroke is looked up before the lock, from the currently published doc; the returned
         * value reflects that snapshot even if the erase itself fails and is only logged.
         */
        val (page, stroke) = findStroke(strokeId) ?: return null
        mutate("erase") { store!!.removeStroke(it, strokeId) }
        return RemovedStroke(page, stroke)
    }

    /** Locate [strokeId], returning its page and stroke (or null when unknown). */
    private fun findStroke(strokeId: String): Pair<Int, StoredStroke>? {
        for ((page, strokes) in allPageStrokes()) {
            val stroke = strokes.firstOrNull { it.id == strokeId }
            if (stroke != null) return page to stroke
        }
        return null
    }

    /** The parsed reading buckets; empty when there is no doc or the parse fails. */
    fun readingBuckets(): Map<Long, ReadingBucket> {
        val p = parsed() ?: return emptyMap()
        // A reading parse failure is hidden behind an empty map, so callers cannot tell a broken
        // doc from one with no reading strokes.
        return runCatching { p.reading }.getOrDefault(emptyMap())
    }

    /** Add one freehand stroke to the reading [bucket] described by [identityJson]. Returns the
     *  minted stroke id, or `null` when no new stroke appeared. */
    suspend fun addReadingStroke(
        bucket: Long,
        identityJson: String,
        space: String,
        anchorWidth: Double?,
        documentId: String?,
        points: List<InkPoint>,
        colorHex: String,
        width: Double,
    ): String? {
        // An absent bucket counts as having no strokes, so any stroke in it after the write is
        // treated as new.
        val before = readingBuckets()[bucket]?.strokes?.mapTo(HashSet()) { it.id }.orEmpty()
        mutate("add reading stroke") {
            store!!.addReadingStroke(
                it, bucket, identityJson, space, anchorWidth, documentId, points, colorHex, width,
            )
        }
        // A bucket still missing after the write means nothing was added, so there is no id to
        // return.
        val after = readingBuckets()[bucket]?.strokes ?: return null
        return after.firstOrNull { it.id !in before }?.id
    }

    /** Replace the strokes of one reading bucket. */
    suspend fun rewriteReadingBucket(
        bucket: Long,
        space: String,
        anchorWidth: Double?,
        strokes: List<Triple<String, Double, List<InkPoint>>>,
    ) {
        mutate("rewrite reading bucket") {
            store!!.rewriteReadingBucket(it, bucket, space, anchorWidth, strokes)
        }
    }

    /** Remove one reading stroke by id. */
    suspend fun removeReadingStroke(strokeId: String) {
        mutate("erase reading") { store!!.removeStroke(it, strokeId) }
    }

    /** Settle the given reading candidates through `BradaniaCore.readingInkSettle` under the
     *  write lock; the result is adopted only when it differs from the current bytes. */
    suspend fun settleReading(candidatesJson: String) {
        if (store == null) return
        lock.withLock {
            val base = doc ?: return@withLock
            val updated = runCatching {
                // The candidates are passed as UTF-8 bytes regardless of platform default charset.
                BradaniaCore.readingInkSettle(base, candidatesJson.toByteArray(Charsets.UTF_8))
            }.onFailure { Log.e(TAG, "settle failed", it) }.getOrNull() ?: return@withLock
            // Byte-for-byte equality skips the save, the revision bump and onChanged when settling
            // changed nothing, so UI is not re-evaluated for a no-op.
            if (!updated.contentEquals(base)) adoptLocked(updated)
        }
    }

    /** The number of page groups in the PDF surface; 0 without a doc. */
    val inkedPageCount: Int
        get() {
            val p = parsed() ?: return 0
            // Falls back to counting the raw `pdf` array when the surface parse fails.
            return runCatching { p.pdf.groupCount }.getOrElse {
                // This fallback decodes with the platform default charset and only counts entries;
                // a doc that is not JSON, or has no "pdf" array, yields 0.
                runCatching { JSONObject(String(p.bytes)).optJSONArray("pdf")?.length() }.getOrNull() ?: 0
            }
        }

    /** The strokes for [pageIndex], as the surface lists them. */
    fun pageStrokes(pageIndex: Int): List<StoredStroke> = allPageStrokes()[pageIndex].orEmpty()

    /** Every inked page's stroke colors (ARGB), keyed by page index. */
    fun inkedPageColors(): Map<Int, List<Int>> =
        allPageStrokes().filterValues { it.isNotEmpty() }.mapValues { (_, strokes) -> strokes.map { it.colorArgb } }

    /** The PDF surface's strokes per page; empty without a doc or when the parse fails. */
    private fun allPageStrokes(): Map<Int, List<StoredStroke>> =
        parsed()?.let { p -> runCatching { p.pdf.pages }.getOrNull() }.orEmpty()

    companion object {
        private const val TAG = "BradaniaInk"
    }
}
