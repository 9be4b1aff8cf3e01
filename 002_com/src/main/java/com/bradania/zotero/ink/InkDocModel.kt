package com.bradania.zotero.ink

import android.util.Log
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.reading.StaleStructureTables
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.util.SidecarFile
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.bradania.mendeley.ink.InkPoint

// The one model every ink document goes through — PDF drawing, reading ink and note ink alike.
// There is one copy of the document, held here. Every edit goes through the store under one
// lock, and each result is published as a new snapshot that the parse cache keys on.
class InkDocModel(
    private val store: InkSidecarStore?,
    private val device: InkDeviceRecord.Store? = store?.deviceRecord(),
    // The digest of the packet the document belongs to; by default read through the store.
    private val contentSha1: (suspend () -> String?)? =
        store?.let { s -> suspend { contentSha1Of(s) } },
) {
    // The merged document: PDF drawing and reading ink alike.
    // Swapped wholesale on every change — NEVER mutated in place, so a reference is an immutable
    // snapshot and the parse cache below keys on it by identity, never by content.
    @Volatile
    var doc: ByteArray? = null
        private set

    @Volatile
    private var parsed: Parsed? = null

    // The observable revision, bumped on every publish; observers read doc and the parse cache
    // when it changes.
    private val revisionState = singletonIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        private set(value) {
            revisionState.intValue = value
        }

    // Reading telemetry attached to this document.
    var tally: ReadingTally? = null

    // Every edit of the document takes this lock.
    private val lock = Mutex()

    // The physical-device record for this packet, read on load.
    @Volatile
    var deviceRecord: InkDeviceRecord? = null
        internal set

    // Fired after a publish that asks to notify, so an attached editor can redraw the page.
    var onChanged: (() -> Unit)? = null

    // The parse cache, keyed by identity on the snapshot it was built from: a publish replaces
    // the bytes, the identity misses, and the next read parses once.
    private fun parsed(): Parsed? {
        val bytes = doc ?: return null
        val cached = parsed
        // Keyed by reference, not content: a new snapshot with equal bytes still misses and parses
        // again, which is correct because snapshots are never mutated.
        if (cached != null && cached.bytes === bytes) return cached
        return Parsed(bytes).also { parsed = it }
    }

    // True when the document has a store to live in.
    val persistent: Boolean
        get() = store != null

    // Loads the sidecar under the lock, parses it off the main thread, and reads the device record.
    suspend fun load() {
        val store = store ?: return
        lock.withLock {
            val bytes = store.load()
            // The cache is set before doc, mirroring publish, so no reader sees a doc without its
            // parse.
            parsed = withContext(Dispatchers.Default) { Parsed(bytes).prime() }
            doc = bytes
            deviceRecord = device?.let { withContext(Dispatchers.IO) { it.load() } }
        }
    }

    // The survey's reading evidence: the document, its reading buckets and the device record,
    // taken under the lock; then the digest of its packet and the folder its stale structure
    // files live in. Null while no document is loaded.
    class ReadingEvidence(
        val doc: ByteArray,
        internal val buckets: Map<Long, ReadingBucket>,
        val record: InkDeviceRecord?,
        val contentSha1: String?,
        val staleFolder: File?,
    )

    suspend fun readingEvidence(): ReadingEvidence? {
        /**
         * The non-local return inside withLock releases the lock and returns null from the
         * function when no document is loaded; the digest and folder are then never computed.
         */
        val (bytes, buckets, record) = lock.withLock {
            Triple(doc ?: return null, readingBuckets(), deviceRecord)
        }
        /**
         * The digest is read after the lock is released, so a slow hash never blocks edits; a
         * throwing digest source yields null, not a failure.
         */
        return ReadingEvidence(
            doc = bytes,
            buckets = buckets,
            record = record,
            contentSha1 = runCatching { contentSha1?.invoke() }.getOrNull(),
            staleFolder = store?.pdf?.let { StaleStructureTables.directoryFor(it) },
        )
    }

    // Save and publish a new document under the lock; round, when given, is recorded in the
    // device record.
    suspend fun adopt(updated: ByteArray, round: InkDeviceRecord.Round? = null) {
        lock.withLock {
            store?.save(updated)
            publish(updated)
            round?.let { recordRound(it) }
        }
    }

    // One guarded edit: next chooses the new document from the one on disk (null to stand
    // down), the store writes it, and the model adopts whatever the write resolved to. Without
    // a store, next works on the document in memory. round, when given, is recorded afterwards.
    // Returns whether THIS call changed anything.
    suspend fun adoptFrom(
        round: InkDeviceRecord.Round? = null,
        next: (ByteArray?) -> ByteArray?,
    ): Boolean {
        val adopted = lock.withLock {
            val adopted = if (store != null) {
                var made: ByteArray? = null
                // The store reads the file and hands it to the lambda; returning onDisk unchanged
                // is how a declining next writes nothing, and made stays null unless next produced
                // bytes.
                val change = store.update(doc) { onDisk ->
                    next(onDisk)?.also { made = it } ?: onDisk
                }
                if (change.changed) publish(change.after) else showIfForeign(change.before)
                // A write that changed the file but whose bytes came from another writer still
                // counts as unchanged for this call: made is only set when this call's next
                // produced them.
                if (change.changed) made else null
            } else {
                next(doc)?.also { publish(it) }
            }
            round?.let { recordRound(it) }
            adopted
        }
        return adopted != null
    }

    // Merges an incoming document into the current one (or takes it as is when there is none).
    suspend fun mergeIn(
        incoming: ByteArray,
        merge: (ByteArray, ByteArray) -> ByteArray = { a, b -> BradaniaCore.mergeInk(a, b) },
    ): Boolean = adoptFrom(null) { current ->
        if (current == null) incoming else merge(current, incoming)
    }

    // One way in for a document: parse it on the default dispatcher, swap, bump the revision.
    // notify says whether an attached editor must be told.
    private suspend fun publish(updated: ByteArray, notify: Boolean = true) {
        // Parsing runs before doc is swapped, so a reader that sees the new doc also finds a
        // primed parse cache whose bytes match by identity.
        parsed = withContext(Dispatchers.Default) { Parsed(updated).prime() }
        doc = updated
        // The revision is bumped after doc and parsed are set, so an observer reacting to the
        // revision reads the new snapshot.
        revision++
        if (notify) onChanged?.invoke()
    }

    // A write changed nothing, but the file under it differs from what is shown: show the file
    // without notifying.
    private suspend fun showIfForeign(before: ByteArray) {
        // Identity is checked first so the common case skips a full byte comparison; only a
        // differing file is republished, and the editor is not notified because nothing it drew
        // changed.
        if (doc !== before && !doc.contentEquals(before)) publish(before, notify = false)
    }

    // One locked mutation of the document: op rewrites the file's bytes under the store's guard.
    // A changed file is published and `after` runs with the bytes before and after; an unchanged
    // one is shown if it differs. A throwing op is logged and leaves the file as it was.
    // Null when there is no store or no document yet.
    private suspend fun mutate(
        tag: String,
        after: (suspend (pre: ByteArray, post: ByteArray) -> Unit)? = null,
        op: (ByteArray) -> ByteArray,
    ): SidecarFile.Change? {
        val store = store ?: return null
        return lock.withLock {
            val shown = doc ?: return@withLock null
            var failure: Exception? = null
            // A failing op hands back the bytes it was given, so the store sees no change and
            // writes nothing; the exception is kept and reported once the update returns.
            val change = store.update(shown) { doc ->
                try {
                    op(doc)
                } catch (e: Exception) {
                    failure = e
                    doc
                }
            }
            failure?.let {
                // Logging is wrapped because Log is not available outside an Android runtime, and
                // a logging failure must not mask the original one.
                runCatching { Log.e(TAG, tag + " failed", it) }
                return@withLock null
            }
            if (!change.changed) showIfForeign(change.before)
            else {
                publish(change.after)
                after?.invoke(change.before, change.after)
            }
            change
        }
    }

    // Applies a change to the device record on the IO dispatcher; nothing without a device store.
    private suspend fun noteDeviceLocked(change: (InkDeviceRecord) -> InkDeviceRecord) {
        val device = device ?: return
        withContext(Dispatchers.IO) { device.load()?.let { device.save(change(it)) } }
    }

    // After a reading-stroke write: if it added a stroke to this bucket, record it on the device,
    // with a stamped basis when it is the bucket's first stroke.
    private suspend fun recordStroke(
        bucket: Long,
        before: ByteArray,
        after: ByteArray,
        basisJson: String?,
        deviceBasisJson: String?,
        content: String?,
        card: InkDeviceRecord.Card?,
    ) {
        device ?: return
        val was = readingStrokeIds(before, bucket)
        // Only a stroke that this write added to this bucket is recorded; a write that stood down
        // or touched another bucket leaves the device record alone.
        if ((readingStrokeIds(after, bucket) - was).isEmpty()) return
        // The bucket counts as started when it held no strokes before this write; only then is a
        // basis written, preferring the device basis over one built from basisJson.
        val started = was.isEmpty()
        val now = Instant.now()
        val written = if (started)
            (deviceBasisJson?.let { InkDeviceRecord.Basis.of(it) }
                ?: InkDeviceRecord.Basis.written(basisJson, now = now))
                ?.stamped(now, content) else null
        // The basis identity wins over the plain identity when the bucket carries one.
        val identity = writtenReadingBucket(bucket)?.let { it.basisIdentity ?: it.identity }
        noteDeviceLocked { it.afterStroke(bucket, started, written, identity, now, card) }
    }

    // After a reading erase: when the erased stroke's bucket is left empty, record on the device
    // that its last stroke was erased.
    private suspend fun recordErase(strokeId: String, before: ByteArray) {
        device ?: return
        // The bucket is looked up in the document as it was before the erase, because the stroke
        // is gone from the new one.
        val bucket = runCatching { InkDocText.readingBuckets(before) }.getOrNull()
            ?.firstOrNull { strokeId in strokeIds(it) } ?: return
        // The current buckets are read after publish, so this checks whether the erase left the
        // bucket empty; any remaining stroke means nothing is recorded.
        if (readingBuckets()[bucket.bucket]?.strokes?.isNotEmpty() == true) return
        val body = runCatching {
            InkDocText.parse(bucket.text.toByteArray(Charsets.UTF_8)) as? Map<*, *>
        }.getOrNull()
        noteDeviceLocked { it.afterLastStrokeErased(bucket.bucket,
            bucket.basisIdentity ?: bucket.identity,
            body?.get("space") as? String,
            (body?.get("anchorWidth") as? InkDocText.Raw)?.text) }
    }

    // Records a round against the current document in the device record.
    private suspend fun recordRound(round: InkDeviceRecord.Round) {
        val bytes = doc ?: return
        noteDeviceLocked { it.afterRound(bytes, round.remote) }
    }

    private fun readingStrokeIds(doc: ByteArray, bucket: Long): Set<String> {
        val buckets = runCatching { InkDocText.readingBuckets(doc) }.getOrNull()
        return buckets?.firstOrNull { it.bucket == bucket }?.let { strokeIds(it) }
            ?: emptySet()
    }

    private fun strokeIds(bucket: InkDocText.Bucket): Set<String> {
        val root = runCatching {
            InkDocText.parse(bucket.text.toByteArray(Charsets.UTF_8)) as? Map<*, *>
        }.getOrNull() ?: return emptySet()
        return (root["strokes"] as? List<*> ?: emptyList<Any?>())
            .mapNotNull { ((it as? Map<*, *>)?.get("id")) as? String }
            .toHashSet()
    }

    // ── Pages ───────────────────────────────────────────────────────────────────
    // Draw → save: append a stroke to the page. `documentId` is the drawn-on PDF.
    // Returns the new stroke's id, or null when nothing was appended.
    suspend fun addStroke(
        pageIndex: Int,
        documentId: String?,
        points: List<InkPoint>,
        colorHex: String,
        widthPt: Double,
    ): String? = mutate("add stroke", op = { doc ->
        store!!.addStroke(doc, pageIndex, documentId, points, colorHex, widthPt)
    })?.let { change ->
            // Only the page's strokes decide what is new.
            val before = pageStrokesOf(change.before, pageIndex).mapTo(HashSet()) { it.id }
            // The first stroke on the page absent before is taken as the new one; a write that
            // added nothing returns null.
            pageStrokesOf(change.after, pageIndex).firstOrNull { it.id !in before }?.id
        }

    class RemovedStroke(
        val pageIndex: Int,
        val stroke: StoredStroke,
    )

    // Erase: drop the stroke with this id. The removed stroke comes back only when this call
    // actually made the write.
    suspend fun removeStroke(strokeId: String): RemovedStroke? {
        var removed: RemovedStroke? = null
        return mutate("erase", op = { doc ->
            // Find the stroke in the document being written over, not the one on screen.
            removed = strokesOf(doc).asSequence()
                .mapNotNull { (page, strokes) ->
                    strokes.firstOrNull { it.id == strokeId }?.let { RemovedStroke(page, it) }
                }
                .firstOrNull()
            if (removed == null) doc // not found: standing down writes nothing
            else store!!.removeStroke(doc, strokeId)
        })?.let { change -> if (change.changed) removed else null }
    }

    // PDF surfaces of any document image (the one on screen, or a foreign one a write read).
    private fun strokesOf(bytes: ByteArray): Map<Int, List<StoredStroke>> {
        val shown = doc
        // When the bytes equal what is shown, the cached parse is reused instead of parsing again.
        return if (shown != null && (shown === bytes || shown.contentEquals(bytes)))
            allPageStrokes() else parsePdfSurface(bytes).pages
    }

    private fun pageStrokesOf(bytes: ByteArray, pageIndex: Int): List<StoredStroke> =
        strokesOf(bytes)[pageIndex] ?: emptyList()

    // ── The on-disk groups the reader paints from ───────────────────────────────
    internal fun readingBuckets(): Map<Long, ReadingBucket> {
        val p = parsed() ?: return emptyMap()
        return runCatching { p.reading }.getOrDefault(emptyMap())
    }

    // One bucket as written in the document, text and basis identity included.
    internal fun writtenReadingBucket(bucket: Long): InkDocText.Bucket? {
        val p = parsed() ?: return null
        return runCatching { p.written[bucket] }.getOrNull()
    }

    // Append a reading stroke to a bucket; returns the new stroke's id, or null when nothing
    // was added.
    suspend fun addReadingStroke(
        bucket: Long, identityJson: String, space: String, anchorWidth: Double?,
        documentId: String?, points: List<InkPoint>, colorHex: String, width: Double,
        basisJson: String? = null, deviceBasisJson: String? = null, card: InkDeviceRecord.Card? = null,
    ): String? {
        // The existing ids are read before the lock, so a concurrent edit can change them; they
        // only decide whether to hash the digest.
        val before = readingBuckets()[bucket]?.strokes?.mapTo(HashSet()) { it.id }
            ?: emptySet<String>()
        // The first mark on a bucket stamps the packet's digest, hashed before the lock.
        val content = if (device != null && before.isEmpty())
            // The digest is computed outside the lock so hashing never holds up other edits; a
            // failure leaves it null.
            runCatching { contentSha1?.invoke() }.getOrNull() else null
        return mutate("add reading stroke",
            after = { pre, post -> recordStroke(bucket, pre, post, basisJson, deviceBasisJson, content, card) },
            op = { doc ->
                store!!.addReadingStroke(doc, bucket, identityJson, space, anchorWidth,
                    documentId, points, colorHex, width, basisJson)
            },
        )?.let { change -> (readingStrokeIds(change.after, bucket) - readingStrokeIds(change.before, bucket)).firstOrNull() }
    }

    // Rewrite one reading bucket's strokes, under the same lock as every other edit.
    suspend fun rewriteReadingBucket(
        bucket: Long, space: String, anchorWidth: Double?,
        strokes: List<Triple<String, Double, List<InkPoint>>>,
    ) {
        mutate("rewrite reading bucket", op = { doc ->
            store!!.rewriteReadingBucket(doc, bucket, space, anchorWidth, strokes)
        })
    }

    // Erase one stroke by id, through the guard.
    suspend fun removeReadingStroke(strokeId: String) {
        mutate("erase reading",
            after = { pre, _ -> recordErase(strokeId, pre) },
            op = { doc -> store!!.removeStroke(doc, strokeId) },
        )
    }

    // ── The notes surface ───────────────────────────────────────────────────────
    // Note ink by key, read through the parse cache.
    fun noteStrokes(): Map<String, List<StoredStroke>> {
        val p = parsed() ?: return emptyMap()
        return runCatching { p.notes }.getOrDefault(emptyMap())
    }

    // One note's strokes, across all the keys it is stored under.
    fun noteStrokes(rowId: String, remoteKey: String?): List<StoredStroke> =
        NoteInk.strokesOf(noteStrokes(), NoteInk.keysOf(rowId, remoteKey))

    // The editor's write-back: its strokes written under the note's key, with the note's other
    // keys passed along. Guarded and serialised like every edit here.
    internal suspend fun writeNote(
        rowId: String,
        remoteKey: String?,
        added: List<NoteStroke>,
        erased: Collection<String>,
        core: NoteInk.Core = NoteInk.Core.Native,
    ): Boolean {
        val key = NoteInk.keyOf(rowId, remoteKey)
        // The note's other keys are every key it may be stored under minus the one written now.
        val params = NoteInk.setParams(key, added, erased, NoteInk.keysOf(rowId, remoteKey) - key)
        return mutate("note ink", op = { doc -> core.setStrokes(doc, params) })?.changed ?: false
    }

    // Prepares the notes for a round; the prepared document is adopted only when it differs
    // from the current one.
    suspend fun prepareNotes(round: NoteInkRound, core: NoteInk.Core = NoteInk.Core.Native): Boolean {
        val retired = store?.pdf?.let { NoteInkRetired(NoteInkRetired.fileFor(it)) }
        return adoptFrom(null) { pre ->
            pre?.let {
                // Returning null when the prepared bytes equal the current ones makes adoptFrom
                // stand down, so no write or revision bump happens.
                round.prepare(pre, retired, core).takeIf { !it.contentEquals(pre) }
            }
        }
    }

    // ── Derived views ───────────────────────────────────────────────────────────
    // How many pages carry ink, from the PDF surface's group count. Falls back to the length
    // of the raw "pdf" array if the surface parse fails.
    val inkedPageCount: Int
        get() {
            val p = parsed() ?: return 0
            return runCatching { p.pdf.groupCount }.getOrElse {
                // The fallback only counts the entries of the raw pdf array and yields zero when
                // even the JSON cannot be read.
                runCatching { JSONObject(String(p.bytes, Charsets.UTF_8)).optJSONArray("pdf")?.length() }.getOrNull()
                    ?: 0
            }
        }

    // One page's strokes; empty if the page holds no ink.
    fun pageStrokes(pageIndex: Int): List<StoredStroke> = allPageStrokes()[pageIndex] ?: emptyList()

    // Inked pages and their stroke colors, from the PDF surface.
    fun inkedPageColors(): Map<Int, List<Int>> = allPageStrokes()
        .filterValues { it.isNotEmpty() }
        .mapValues { (_, strokes) -> strokes.map { it.colorArgb } }

    private fun allPageStrokes(): Map<Int, List<StoredStroke>> =
        parsed()?.let { p -> runCatching { p.pdf.pages }.getOrNull() } ?: emptyMap()

    // One parse per published document, each part parsed lazily on first use.
    internal class Parsed(val bytes: ByteArray) {
        val pdf: PdfSurface by lazy { parsePdfSurface(bytes) }
        val reading: Map<Long, ReadingBucket> by lazy { parseReadingBuckets(bytes) }
        val written: Map<Long, InkDocText.Bucket> by lazy {
            InkDocText.readingBuckets(bytes).associateBy { it.bucket }
        }
        val notes: Map<String, List<StoredStroke>> by lazy { NoteInk.parse(bytes) }

        // Warms the PDF surface and the reading buckets; a failed parse is swallowed here.
        fun prime(): Parsed = apply {
            // Failures are swallowed so a broken surface does not stop publishing; each lazy part
            // throws again on its own later access, which callers catch.
            runCatching { pdf }
            runCatching { reading }
        }
    }

    companion object {
        private const val TAG = "BradaniaInk"
    }
}
