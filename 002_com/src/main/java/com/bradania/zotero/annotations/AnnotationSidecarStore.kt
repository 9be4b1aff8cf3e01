package com.bradania.zotero.annotations

import android.graphics.RectF
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.util.SidecarFile
import java.io.File
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.StructuralAnchor
import com.bradania.mendeley.annotations.SyncReplay
import com.bradania.mendeley.annotations.isLiveAnnotation

/**
 * Every live row of a visible kind in the sidecar [doc], as one [StoredHighlight] per page its
 * positions touch. Empty strings read as null; a row without a colour gets
 * [AnnotationKind.DEFAULT_ARGB].
 */
fun parseVisibleHighlights(doc: ByteArray): List<StoredHighlight> {
    val root = JSONObject(String(doc, Charsets.UTF_8))
    val annotations = root.optJSONArray("annotations") ?: return emptyList()
    val out = mutableListOf<StoredHighlight>()
    for (i in 0 until annotations.length()) {
        val row = annotations.getJSONObject(i)
        if (!row.isLiveAnnotation()) continue
        val kind = row.optString("kind")
        if (kind !in AnnotationKind.VISIBLE) continue
        val positions = row.optJSONArray("positions") ?: continue
        // Stored page numbers are 1-based; rects are grouped by 0-based page index.
        val byPage = LinkedHashMap<Int, MutableList<RectF>>()
        for (j in 0 until positions.length()) {
            val position = positions.getJSONObject(j)
            val tl = position.getJSONObject("top_left")
            val br = position.getJSONObject("bottom_right")
            // Page 1 becomes index 0; a stored page of 0 would yield index -1.
            val pageIndex = position.getInt("page") - 1
            // One row with positions on several pages yields one result per page, sharing id,
            // colour and text.
            byPage.getOrPut(pageIndex) { mutableListOf() }.add(
                RectF(
                    tl.getDouble("x").toFloat(),
                    tl.getDouble("y").toFloat(),
                    br.getDouble("x").toFloat(),
                    br.getDouble("y").toFloat(),
                ),
            )
        }
        val id = row.optString("id")
        val color = row.optJSONObject("color")?.let {
            // Each channel is assumed to be 0..255; a larger value would spill into the
            // neighbouring channel. Example: r=255, g=212, b=0 gives 0xFFFFD400.
            0xFF000000.toInt() or (it.optInt("r") shl 16) or (it.optInt("g") shl 8) or it.optInt("b")
        } ?: AnnotationKind.DEFAULT_ARGB
        val text = row.optString("text").ifEmpty { null }
        val comment = row.optString("comment").ifEmpty { null }
        // Checking has and isNull keeps absent or null values null rather than letting optDouble
        // return NaN.
        val fontSize = if (row.has("fontSize") && !row.isNull("fontSize")) row.optDouble("fontSize") else null
        val rotation = if (row.has("rotation") && !row.isNull("rotation")) row.optDouble("rotation") else null
        // A conflict kind is only read while the row's pending operation is "conflict"; otherwise
        // it is dropped.
        val conflictKind = if (row.optString("pendingOp") == "conflict") {
            row.optString("conflictKind").ifEmpty { null }
        } else {
            null
        }
        val createdAt = row.optString("createdAt").ifEmpty { null }
        val anchor = row.optJSONObject("anchor")
        val anchorBlockId = anchor?.optString("blockID")?.ifEmpty { null }
        val anchorRange = anchor?.optJSONObject("range")?.let {
            val location = it.optInt("location")
            // Example: location 4, length 3 gives the range 4..6; a missing length gives an empty
            // range.
            location until location + it.optInt("length")
        }
        val address = AnchorGlyphs.fromJson(anchor?.optJSONObject("glyphs"))
        // isNull is checked first because optString would turn a JSON null into the text "null".
        val authorName = if (row.isNull("authorDisplayName")) null else row.optString("authorDisplayName").ifEmpty { null }
        val authorProfileId = if (row.isNull("authorProfileId")) null else row.optString("authorProfileId").ifEmpty { null }
        val lastModified = if (row.isNull("lastModified")) null else row.optString("lastModified").ifEmpty { null }
        val remoteKey = if (row.isNull("mendeleyId")) null else row.optString("mendeleyId").ifEmpty { null }
        // LinkedHashMap keeps pages in the order they first appear in the positions.
        byPage.forEach { (page, rects) ->
            out.add(
                StoredHighlight(
                    id, kind, color, text, conflictKind, page, rects,
                    createdAt, comment, fontSize, rotation, anchorBlockId, anchorRange, authorName,
                    authorProfileId, lastModified, remoteKey, address,
                ),
            )
        }
    }
    return out
}

/**
 * JSON-sidecar persistence around [BradaniaCore].
 *
 * The sidecar `<name>.scholar-annotations` next to the PDF holds the core's
 * annotation document. Sync passes opened with [beginPass] register per
 * sidecar; every write made through [update] or [save] while a pass is open
 * is recorded into that pass so its outcome can be replayed on top of it.
 */
class AnnotationSidecarStore(
    private val pdfFile: File,
    codec: SidecarFile.Codec?,
) {
    constructor(pdfFile: File) : this(pdfFile, null)

    private val sidecar: File = sidecarFor(pdfFile)
    /**
     * For a file named "notes.pdf" the id is "notes"; other extensions are kept whole.
     */
    private val fileId: String = pdfFile.name.removeSuffix(".pdf")

    internal val file = SidecarFile(
        file = sidecar,
        // Default codec: core load, the empty doc as fallback, and a log
        // entry for corrupt sidecar bytes.
        codec = codec
            ?: SidecarFile.Codec(
                decode = BradaniaCore::annotationsLoad,
                empty = { BradaniaCore.annotationsEmpty(fileId) },
                onUndecodable = { bad ->
                    DiagnosticLog.recordFailure(
                        category = "store",
                        what = "sidecar corrupt ${sidecar.name}",
                        detail = "${bad.size} bytes · quarantined",
                    )
                },
            ),
        failure = "sidecar rename failed",
    )

    /**
     * Identity for the pass registry: the sidecar's canonical path, with
     * `absolutePath` as the fallback when canonicalisation fails.
     */
    private val key: String =
        try {
            // Canonical paths make different spellings of one file map to the same key, so a pass
            // opened through one store records writes made through another.
            sidecar.canonicalPath
        } catch (_: Throwable) {
            sidecar.absolutePath
        }

    suspend fun load(): ByteArray = withContext(Dispatchers.IO) { file.read() }

    /**
     * Read-modify-write under the [SidecarFile] lock. When [op] changed the
     * doc, every open pass records the edit: as the op [replayAs] returns for
     * the before/after bytes, or as [op] when there is none.
     *
     * Returns the [SidecarFile.Change] of the write.
     */
    suspend fun update(
        fallback: ByteArray? = null,
        replayAs: ((before: ByteArray, after: ByteArray) -> ((ByteArray) -> ByteArray)?)? = null,
        op: (ByteArray) -> ByteArray,
    ): SidecarFile.Change = withContext(Dispatchers.IO) {
        file.locked {
            val change = file.updateLocked(fallback, op)
            if (change.changed) {
                // A snapshot of the open passes is taken under the registry lock; recording then
                // runs outside that lock but still inside the file lock.
                val running = passesOf()
                if (running.isNotEmpty()) {
                    // The replay op is chosen once per write and shared by every open pass, so all
                    // passes replay the same edit for the same before/after pair.
                    val replayOp = replayAs?.invoke(change.before, change.after) ?: op
                    running.forEach { pass ->
                        pass.record(replayOp, change.before, change.after)
                    }
                }
            }
            change
        }
    }

    /** Re-persist the current contents unchanged, if the sidecar exists. */
    suspend fun rewrite() {
        // Without an existing sidecar nothing is written, so a rewrite never creates a file
        // holding only the fallback document.
        withContext(Dispatchers.IO) { file.locked { if (sidecar.exists()) file.putLocked(file.currentLocked()) } }
    }

    /**
     * Persist a full replacement doc. Open passes record it as an op that
     * yields [doc].
     */
    internal suspend fun save(doc: ByteArray) {
        withContext(Dispatchers.IO) {
            file.locked {
                val running = passesOf()
                // Before-bytes are read only when some pass is open; with no pass the save costs a
                // single write.
                val before = if (running.isEmpty()) null else file.currentLocked()
                file.putLocked(doc)
                if (before != null) {
                    // Replayed as a whole-document replacement.
                    running.forEach { pass -> pass.record({ doc }, before, doc) }
                }
            }
        }
    }

    /**
     * Open a sync pass based on the current disk bytes (or [fallback] when
     * the sidecar is not on disk) and register it for this sidecar. Writes
     * made through this store while the pass is registered are recorded into
     * it. [rename] is handed to the pass's [SyncReplay].
     */
    suspend fun beginPass(
        rename: (ByteArray, List<Pair<String, String>>) -> ByteArray = coreRename,
        fallback: ByteArray? = null,
    ): Pass = withContext(Dispatchers.IO) {
        file.locked {
            val base = file.currentLocked(fallback)
            // The replay is started under the file lock, together with reading the base, so no
            // write can slip in between the base snapshot and registration.
            val replay = SyncReplay(rename).also { it.begin() }
            // No duplicate guard: every registration is its own pass, and
            // abort unregisters only its own instance.
            val active = Pass(base, replay)
            // The registry is shared across all store instances, so two stores opened on the same
            // PDF see each other's passes through the common key.
            synchronized(passes) { passes.getOrPut(key) { mutableListOf() }.add(active) }
            active
        }
    }

    /**
     * Runs [sync] on a new pass's base and finishes the pass with the
     * outcome's doc. The pass is unregistered afterwards; any failure (or
     * cancellation) unregisters it before rethrowing.
     */
    suspend fun withPass(
        sync: suspend (base: ByteArray) -> AnnotationSyncEngine.Outcome,
    ): AnnotationSyncEngine.Outcome {
        val active = beginPass()
        return try {
            val outcome = sync(active.base)
            active.finish(outcome.doc)
            // Unregistering right after finish keeps the pass recording edits until its outcome
            // has been merged; once finished, later writes are no longer replayed onto it.
            active.abort()
            outcome
        } catch (e: Throwable) {
            // Cancellation arrives here as a Throwable too, so a cancelled sync still leaves no
            // stale pass that later writes would keep recording into.
            active.abort()
            throw e
        }
    }

    /** A finished pass's doc together with its replay count. */
    class Finished internal constructor(val doc: ByteArray, val replayed: Int)

    /**
     * One sync pass: its base doc and the [SyncReplay] that collects the
     * edits written to the sidecar while the pass is registered.
     */
    inner class Pass internal constructor(
        val base: ByteArray,
        internal val replay: SyncReplay,
    ) {
        /** Number of edits recorded by this pass. */
        internal var recorded = 0
            private set

        /** Record one edit written to the sidecar, with its before/after bytes. */
        internal fun record(
            op: (ByteArray) -> ByteArray,
            before: ByteArray,
            after: ByteArray,
        ) {
            // The counter mirrors every edit handed to the replay, including ones the replay may
            // later skip.
            recorded++
            replay.record(op, before, after)
        }

        suspend fun finish(outcome: ByteArray, onSkipped: (Throwable) -> Unit = {}): Finished =
            withContext(Dispatchers.IO) { finishPass(this@AnnotationSidecarStore, this@Pass, outcome, onSkipped) }

        fun abort() = unregister()

        internal fun unregister() = synchronized(passes) {
            // Abort is idempotent: a second call finds the pass gone or the key absent and returns
            // without effect.
            val list = passes[key] ?: return@synchronized
            list.remove(this)
            // Empty lists are dropped so the companion map does not keep one entry per sidecar
            // ever synced.
            if (list.isEmpty()) passes.remove(key)
        }
    }

    companion object {
        const val SUFFIX = ".scholar-annotations"

        // Open passes per registry key; a key is removed when its list empties.
        private val passes = HashMap<String, MutableList<Pass>>()

        /**
         * Renames through the core: the doc renamed by the pairs, or the doc
         * unchanged when the native library is unavailable.
         */
        val coreRename: (ByteArray, List<Pair<String, String>>) -> ByteArray = { doc, pairs ->
            try {
                BradaniaCore.annotationsRename(doc, SyncReplay.renameParams(pairs))
            } catch (e: UnsatisfiedLinkError) {
                // Only a missing native library is tolerated; any other failure from the core
                // propagates to the caller.
                doc
            }
        }

        /**
         * For example, "paper.pdf" gives "paper.scholar-annotations"; a name without ".pdf" keeps
         * its full name before the suffix.
         */
        fun sidecarFor(pdf: File): File = File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + SUFFIX)
    }

    private fun passesOf(): List<Pass> =
        synchronized(passes) { passes[key]?.toList().orEmpty() }

    /** Add an annotation to [doc] and return the new doc bytes. */
    fun addAnnotation(
        doc: ByteArray,
        kind: String,
        positions: List<AnnotationPosition>,
        text: String?,
        actorDisplayName: String,
        colorRGB: Triple<Int, Int, Int>? = null,
        fontSize: Double? = null,
        anchor: StructuralAnchor? = null,
    ): ByteArray {
        val params = JSONObject()
            .put("kind", kind)
            .put("positions", JSONArray(positions.map { it.toWireJson() }))
            .put("actorDisplayName", actorDisplayName)
        // Optional fields are left out of the JSON entirely rather than sent as null.
        text?.let { params.put("text", it) }
        anchor?.let { params.put("anchor", it.toWireJson()) }
        fontSize?.let { params.put("fontSize", it) }
        // The colour is sent as separate r, g and b integers; no range check is done here.
        colorRGB?.let { (r, g, b) -> params.put("color", JSONObject().put("r", r).put("g", g).put("b", b)) }
        return BradaniaCore.annotationsAdd(doc, params.toString().toByteArray(Charsets.UTF_8))
    }
}
