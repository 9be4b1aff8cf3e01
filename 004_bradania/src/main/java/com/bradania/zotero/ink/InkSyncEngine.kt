package com.bradania.zotero.ink

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.ui.AppPrefs
import org.json.JSONObject

/** Reconciles a document's local ink doc with the remote copy through [InkTransport]. */
class InkSyncEngine(
    private val transport: InkTransport,
    private val documentId: String,
    private val stateStore: InkSyncStateStore? = null,
    private val readingState: ReadingStateShare? = null,
) {
    /**
     * Hooks for carrying this device's reading-state entry inside the ink doc.
     * A `null` [localEntry] means there is nothing to share; [adopt] receives
     * the folded state to store locally.
     */
    class ReadingStateShare(
        val deviceId: String,
        val localEntry: () -> String?,
        val adopt: (entry: String) -> Unit,
    )

    /**
     * One sync's inputs: the local doc plus whether to skip the erasure
     * breaker for this run.
     */
    class Input(
        val local: ByteArray,
        val bypassErasureBreaker: Boolean = false,
    )

    /**
     * Returned doc is whatever the caller should now hold locally (the merged
     * doc when merging happened, otherwise the local one verbatim).
     */
    data class Outcome(
        val doc: ByteArray,
        val pushed: Boolean,
        val message: String,
        val erasureHold: ErasureHold? = null,
        val remoteDeleted: Boolean = false,
        val readOnly: Boolean = false,
        val itemTable: InkItemTable? = null,
        /**
         * The remote doc uses a newer schema than this build and differs from
         * the merged doc, so the merge was held back; `leftUnsent` counts it.
         */
        val heldForNewerSchema: Boolean = false,
        /** The error that left changes unsent, if any; null otherwise. */
        val itemsUnsent: Throwable? = null,
    ) {
        /** True when a finished cycle left work for the next one. */
        val leftUnsent: Boolean
            get() = itemsUnsent != null || readOnly || erasureHold != null || remoteDeleted || heldForNewerSchema
    }

    /**
     * Raw counts behind an erasure hold: how many strokes the local doc has
     * live, and how many of them the merge would remove.
     */
    data class ErasureHold(val localLive: Int, val erased: Int)

    suspend fun sync(local: ByteArray): Outcome = sync(Input(local))

    suspend fun sync(input: Input): Outcome {
        var local = withReadingState(input.local)
        val state = stateStore?.get(documentId) ?: InkSyncStateStore.State()
        var remote = transport.fetch()

        /**
         * Only a recorded earlier push marks the missing file as a server delete; a document never
         * pushed falls through and may be created.
         */
        if (remote.mergedDoc == null && state.lastPushedVersion != null) {
            // We were already writing here — the delete happened while we
            // weren't looking, so don't quietly recreate the file.
            stateStore?.update(documentId) { it.copy(remoteDeleted = true) }
            return Outcome(local, pushed = false, message = "ink held (deleted on server)", remoteDeleted = true)
        }
        /**
         * The remote doc is back, so a previous delete flag no longer applies.
         */
        if (remote.mergedDoc != null && state.remoteDeleted) {
            stateStore?.update(documentId) { it.copy(remoteDeleted = false) }
        }

        repeat(CONFLICT_RETRIES + 1) { attempt ->
            val merged = remote.mergedDoc?.let { InkRemoteMerge.merge(local, it) } ?: local
            // Reading state is adopted on every attempt, including ones that end held or
            // read-only, so local state follows each merge.
            adoptReadingState(merged)
            // Hold instead of pushing a merge that would wipe much of the local ink.
            if (remote.mergedDoc != null && !input.bypassErasureBreaker) {
                val (localLive, erased) = erasure(local, merged)
                // The floor keeps small docs from tripping the breaker: 9 live strokes with all 9
                // erased never holds, while 10 live with 5 erased (0.5) holds and 10 with 4 erased
                // does not.
                if (localLive >= ERASURE_FLOOR && erased > 0 && erased.toDouble() / localLive >= ERASURE_FRACTION) {
                    // The local doc is returned unchanged, so the held merge is neither stored nor
                    // pushed.
                    return Outcome(local, pushed = false, message = "ink held (would erase $erased of $localLive)", erasureHold = ErasureHold(localLive, erased))
                }
            }
            val remoteSchema = remote.mergedDoc?.let {
                // A remote doc without a schema field is taken as this build's schema and does not
                // block the push.
                JSONObject(String(it, Charsets.UTF_8)).optInt("schema", CURRENT_SCHEMA)
            }
            // A newer remote schema still returns the merge for local use but never pushes it.
            if (remoteSchema != null && remoteSchema > CURRENT_SCHEMA) {
                // The server doc uses a newer schema than this build writes;
                // don't overwrite it.
                return Outcome(
                    merged,
                    pushed = false,
                    message = "ink ↓ (newer schema on server)",
                    heldForNewerSchema = remote.mergedDoc?.let { !merged.contentEquals(it) } ?: false,
                )
            }
            // Nothing to push when the merge reproduces the remote doc.
            val changed = remote.mergedDoc?.let { !merged.contentEquals(it) } ?: true
            if (!changed) {
                return Outcome(merged, pushed = false, message = "ink ✓")
            }
            // When there is no remote doc and the merge has nothing in it, no file is created.
            if (remote.mergedDoc == null && isEmpty(merged)) return Outcome(merged, pushed = false, message = "ink —")
            // A read-only flag learned in an earlier run stops the push before any further fetch.
            if (state.readOnly) return Outcome(merged, pushed = false, message = "ink ↓ (read-only)", readOnly = true)
            // Re-fetch before pushing; if the remote moved meanwhile, merge
            // again against it.
            val current = transport.fetch()
            // On the last attempt a moved remote is not re-merged; the push goes ahead against the
            // version the merge was made against and relies on the transport to report a conflict.
            if (current.version != remote.version && attempt < CONFLICT_RETRIES) {
                remote = current
                // The merged doc becomes the new local side so the next merge builds on everything
                // already combined, including the reading-state stamp.
                local = merged
                return@repeat
            }
            try {
                val version = transport.push(merged, remote)
                stateStore?.update(documentId) {
                    it.copy(lastPushedVersion = version, remoteDeleted = false)
                }
                return Outcome(merged, pushed = true, message = "ink ↑")
            } catch (e: InkTransportReadOnly) {
                stateStore?.update(documentId) { it.copy(readOnly = true) }
                return Outcome(merged, pushed = false, message = "ink ↓ (read-only)", readOnly = true)
            } catch (e: InkTransportConflict) {
                // Retry against the version the conflict reports, or re-fetch
                // when it reports none.
                if (attempt >= CONFLICT_RETRIES) throw e
                remote = e.current ?: transport.fetch()
                local = merged
                return@repeat
            }
        }
        /**
         * Reached only if the loop runs out without returning; with the final attempt always
         * pushing or throwing, this marks an unexpected exit.
         */
        throw IllegalStateException("ink sync gave up after $CONFLICT_RETRIES conflict retries")
    }

    /** A local doc with nothing to contribute — no ink, no card, no reading state, no tombstones. */
    private fun isEmpty(doc: ByteArray): Boolean {
        val root = JSONObject(String(doc, Charsets.UTF_8))
        // Each test is a null-safe count compared with zero, so an absent array or object counts
        // as empty.
        return root.optJSONArray("pdf")?.length() ?: 0 == 0
            && root.optJSONArray("reading")?.length() ?: 0 == 0
            && root.optJSONObject("tombstones")?.length() ?: 0 == 0
            && root.optJSONObject("readingState")?.length() ?: 0 == 0
            && !root.has("paperCard")
    }

    /** Stamp our reading entry in (if share enabled and present); on failure the doc stays as it was. */
    private fun withReadingState(doc: ByteArray): ByteArray {
        val share = readingState ?: return doc
        val entry = share.localEntry() ?: return doc
        // The entry is inserted as raw JSON, so localEntry must already return a JSON value; the
        // device id is quoted.
        val params = """{"deviceId":${JSONObject.quote(share.deviceId)},"state":$entry}"""
        // Any failure in the core call leaves the doc unstamped rather than failing the sync.
        return runCatching {
            BradaniaCore.inkSetReadingState(doc, params.toByteArray(Charsets.UTF_8))
        }.getOrDefault(doc)
    }

    /** Fold the doc's reading state with our local entry and hand the result to [ReadingStateShare.adopt]. */
    private fun adoptReadingState(doc: ByteArray) {
        val share = readingState ?: return
        val entry = share.localEntry()
        // With no local entry the fold runs on the doc's state alone.
        val params = if (entry != null) """{"local":$entry}""" else "{}"
        val out = runCatching {
            BradaniaCore.inkFoldReadingState(doc, params.toByteArray(Charsets.UTF_8))
        }.getOrNull() ?: return
        val adopted = JSONObject(String(out, Charsets.UTF_8)).optJSONObject("state") ?: return
        share.adopt(adopted.toString())
    }

    companion object {
        const val CONFLICT_RETRIES = 3

        /**
         * Hold threshold: a merge is held when it would erase at least
         * [ERASURE_FRACTION] of at least [ERASURE_FLOOR] live local strokes.
         */
        const val ERASURE_FLOOR = 10
        const val ERASURE_FRACTION = 0.5

        /**
         * (localLive, erased): how many strokes this device has live, and how
         * many of them the merged doc would remove. A removed stroke is not
         * counted when a newly arrived stroke of the same shape in the same
         * group stands in for it; each arrival covers one removed stroke.
         */
        internal fun erasure(local: ByteArray, merged: ByteArray): Pair<Int, Int> {
            val local2 = strokeGroups(local)
            val merged2 = strokeGroups(merged)
            // Ids are collected across all groups, so a stroke that moved to another page or
            // bucket is still live rather than erased.
            val localLive = local2.values.flatMapTo(HashSet()) { strokes -> strokes.map { it.getString("id") } }
            val mergedLive = merged2.values.flatMapTo(HashSet()) { strokes -> strokes.map { it.getString("id") } }
            var erased = 0
            for ((group, strokes) in local2) {
                val gone = strokes.filter { it.getString("id") !in mergedLive }
                if (gone.isEmpty()) continue
                val arrivals = HashMap<String, Int>()
                for (stroke in merged2[group].orEmpty()) {
                    // Only strokes whose id this device has never held count as arrivals; strokes
                    // already local cannot stand in for removed ones.
                    if (stroke.getString("id") !in localLive) {
                        arrivals.merge(shapeKey(stroke), 1, Int::plus)
                    }
                }
                // No new strokes in this group: everything gone counts as erased.
                if (arrivals.isEmpty()) {
                    erased += gone.size
                    continue
                }
                // Each arrival of a matching shape absorbs one removed stroke, so a stroke
                // re-added under a new id is not counted as erased; two removed copies of one
                // shape with a single arrival still count one erased.
                for (stroke in gone) {
                    val key = shapeKey(stroke)
                    val budget = arrivals[key] ?: 0
                    if (budget > 0) arrivals[key] = budget - 1 else erased += 1
                }
            }
            return localLive.size to erased
        }

        /**
         * Short shape fingerprint: same tool/color/width and the same path RELATIVE
         * to its first point collide, whatever id each copy carries.
         */
        internal fun shapeKey(stroke: JSONObject): String {
            val key = StringBuilder()
            key.append(stroke.optString("tool")).append('|')
            key.append(stroke.optString("color")).append('|')
            key.append(Math.round(stroke.optDouble("width", 0.0) * 100)).append('|')
            // Without points the key is just tool, color and width, so every pointless stroke of
            // the same style shares one key.
            val points = stroke.optJSONArray("points") ?: return key.toString()
            if (points.length() == 0) return key.toString()
            // Points are taken relative to the first one, so a shifted copy keys the same.
            val origin = points.getJSONObject(0)
            val originX = origin.optDouble("x", 0.0)
            val originY = origin.optDouble("y", 0.0)
            for (i in 0 until points.length()) {
                val point = points.getJSONObject(i)
                // Coordinates are scaled by 100 and rounded, so differences below about 0.005 do
                // not change the key; a point at (10.004, 5) with origin (10, 5) keys as 0,0.
                val x = Math.round((point.optDouble("x", 0.0) - originX) * 100)
                val y = Math.round((point.optDouble("y", 0.0) - originY) * 100)
                key.append(x).append(',').append(y).append(';')
            }
            return key.toString()
        }

        /** Strokes grouped by surface and page/bucket, keyed like `pdf:3`. */
        private fun strokeGroups(doc: ByteArray): Map<String, List<JSONObject>> {
            val root = JSONObject(String(doc, Charsets.UTF_8))
            val groups = linkedMapOf<String, MutableList<JSONObject>>()
            for ((field, key) in listOf("pdf" to "pageIndex", "reading" to "bucket")) {
                val buckets = root.optJSONArray(field) ?: continue
                for (i in 0 until buckets.length()) {
                    val bucket = buckets.getJSONObject(i)
                    val strokes = bucket.optJSONArray("strokes") ?: continue
                    // A bucket missing its page or bucket key groups under the text null, so all
                    // such buckets share one group.
                    val bucketKey = "$field:${bucket.opt(key)}"
                    // Buckets repeating the same key are joined into one group.
                    val group = groups.getOrPut(bucketKey) { ArrayList(strokes.length()) }
                    for (j in 0 until strokes.length()) group.add(strokes.getJSONObject(j))
                }
            }
            return groups
        }

        /**
         * The newest doc `schema` this build writes, probed once from an empty
         * doc and from one carrying a paper card.
         */
        val CURRENT_SCHEMA: Int by lazy {
            // The probe runs once per process; an error from inkEmpty surfaces on first access to
            // CURRENT_SCHEMA.
            val empty = BradaniaCore.inkEmpty("schema-probe")
            val carded = runCatching { BradaniaCore.inkSetPaperCard(empty, SCHEMA_PROBE_CARD.toByteArray()) }.getOrNull()
            // A failed paper-card probe counts as schema 0, so the empty doc's schema alone
            // decides.
            maxOf(
                JSONObject(String(empty, Charsets.UTF_8)).getInt("schema"),
                carded?.let { JSONObject(String(it, Charsets.UTF_8)).getInt("schema") } ?: 0,
            )
        }

        /** Reading-state sharing for a document; none when [groupId] is set. */
        fun readingShare(documentId: String, groupId: String?): ReadingStateShare? {
            // Documents with a group id never share reading state, so the engine runs without it.
            if (groupId != null) return null
            return ReadingStateShare(
                AppPrefs.installId,
                { ReadingStateStore.wireEntry(documentId) },
                { ReadingStateStore.adoptMerged(documentId, it) },
            )
        }

        /** Minimal paper card used only for the schema probe. */
        private const val SCHEMA_PROBE_CARD =
            """{"dropped":0,"fields":{},"madeAt":"2026-10-07T00:00:00Z","modelID":"probe","passages":[]}"""
    }
}
