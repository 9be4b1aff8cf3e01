package com.bradania.mendeley.ink

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.ui.AppPrefs
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Merges this device's ink with the copy on Mendeley and pushes the
// result, merging again and retrying when the remote changes mid-round.
class InkSyncEngine(
    client: MendeleyClient,
    private val documentId: String,
    private val stateStore: InkSyncStateStore? = null,
    private val readingState: ReadingStateShare? = null,
) {
    private val transport = MendeleyInkTransport(client, documentId)

    data class Outcome(
        val doc: ByteArray,
        val pushed: Boolean,
        val message: String,
        /// Set when the round was held because it would erase much of
        /// this device's ink. Retry with Input.bypassErasureBreaker to
        /// push anyway.
        val erasureHold: ErasureHold? = null,
        /// The item was deleted on the server. Nothing was pushed.
        val remoteDeleted: Boolean = false,
        /// The item is read-only. Nothing was pushed.
        val readOnly: Boolean = false,
        /// The server copy has a newer document schema than this build
        /// and differs from the merge. Nothing was pushed.
        val heldForNewerSchema: Boolean = false,
    ) {
        /// This round's merge result was not pushed.
        val leftUnsent: Boolean
            get() = readOnly || erasureHold != null || remoteDeleted || heldForNewerSchema
    }

    data class ErasureHold(
        /// Ink strokes in this device's copy.
        val localLive: Int,
        /// Of those, how many the round would erase.
        val erased: Int,
    )

    class Input(
        val local: ByteArray,
        val bypassErasureBreaker: Boolean = false,
    )

    suspend fun sync(local: ByteArray): Outcome = sync(Input(local))

    // Runs one round and records its result in the state store.
    suspend fun sync(input: Input): Outcome {
        try {
            val outcome = round(input)
            // Healthy exit only: a failed round must not be recorded as
            // a completed one.
            stateStore?.noteRound(
                documentId, input.local, outcome.doc, outcome.leftUnsent
            )
            return outcome
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Inconclusive round: let the store know before the error
            // propagates.
            stateStore?.noteBrokenRound(documentId, input.local)
            throw e
        }
    }

    private suspend fun round(input: Input): Outcome {
        var local = withReadingState(input.local)
        val state = stateStore?.get(documentId) ?: InkSyncStateStore.State()
        var remote = transport.fetch()
        // A missing remote means deletion only after this device has pushed at least once. Before
        // that, an absent copy is simply not created yet, and the round goes on to create it.
        if (remote.mergedDoc == null && state.lastPushedVersion != null) {
            // The server no longer has the item: hold instead of writing
            // ink into it.
            stateStore?.update(documentId) { it.copy(remoteDeleted = true) }
            // The remoteDeleted flag is cleared again when a later fetch finds the item, or when a
            // push succeeds.
            return Outcome(local, pushed = false, message = "ink held (deleted on server)", remoteDeleted = true)
        }
        if (remote.mergedDoc != null && state.remoteDeleted) {
            // Item returned (restored): resume normal sync.
            stateStore?.update(documentId) { it.copy(remoteDeleted = false) }
        }
        var merged: ByteArray = local
        var pendingUpload: MendeleyInkTransport.Remote? = null
        var attempt = 0
        while (true) {
            val upload = pendingUpload
            if (upload != null) {
                // Pushes only if the fresh fetch still matches the generation that was merged.
                // Once CONFLICT_RETRIES merges have been redone, it pushes anyway rather than keep
                // chasing a moving remote. So attempt never grows past CONFLICT_RETRIES.
                if (upload.version == remote.version || attempt >= CONFLICT_RETRIES) {
                    try {
                        val version = transport.push(merged, remote.files)
                        // Record the version this push wrote.
                        stateStore?.update(documentId) {
                            it.copy(lastPushedVersion = version, remoteDeleted = false)
                        }
                        return Outcome(merged, true, "ink ↑")
                    } catch (e: MendeleyApiException) {
                        // Forbidden: remember the item as read-only.
                        if (e.code == 403) {
                            // The flag persists, so later rounds stop before fetching again for a
                            // push.
                            stateStore?.update(documentId) { s -> s.copy(readOnly = true) }
                            return Outcome(merged, false, "ink ↓ (read-only)", readOnly = true)
                        }
                        throw e
                    }
                }
                // The remote changed since the merge: merge the newer
                // generation into the last merge result and try again.
                remote = upload
                // The previous merge result becomes the local side, so the next merge keeps
                // everything already folded in from earlier generations.
                local = merged
                pendingUpload = null
                attempt++
            }
            if (attempt > CONFLICT_RETRIES) {
                error("ink sync gave up after $CONFLICT_RETRIES conflict retries")
            }
            merged = remote.mergedDoc?.let { InkRemoteMerge.merge(local, it) } ?: local
            adoptReadingState(merged)
            // A first push, with no remote copy, cannot erase anything. The bypass flag lets a
            // caller confirm a held round.
            if (remote.mergedDoc != null && !input.bypassErasureBreaker) {
                erasure(local, merged).let { (localLive, erased) ->
                    if (localLive >= ERASURE_FLOOR && erased > 0 &&
                        erased.toDouble() / localLive >= ERASURE_FRACTION
                    ) {
                        // Returns local, not merged, so the caller keeps its own ink intact. With
                        // ERASURE_FLOOR 10 and ERASURE_FRACTION 0.5, a copy of 10 strokes is held
                        // when 5 would be erased, and pushed when 4 would.
                        return Outcome(
                            local,
                            false,
                            "ink held (would erase $erased of $localLive)",
                            ErasureHold(localLive, erased),
                        )
                    }
                }
            }
            val remoteSchema = remote.mergedDoc?.let {
                // A remote copy without a "schema" key counts as the current schema, so it is not
                // held.
                JSONObject(String(it, Charsets.UTF_8)).optInt("schema", CURRENT_SCHEMA)
            }
            if (remoteSchema != null && remoteSchema > CURRENT_SCHEMA) {
                // The server copy uses a newer schema than this build: do
                // not push. leftUnsent only when this merge actually
                // differs from what the remote holds.
                val heldUnsent =
                    remote.mergedDoc != null && !merged.contentEquals(remote.mergedDoc)
                return Outcome(
                    merged,
                    false,
                    "ink ↓ (newer schema on server)",
                    heldForNewerSchema = heldUnsent,
                )
            }
            val changed = remote.mergedDoc == null || !merged.contentEquals(remote.mergedDoc)
            if (!changed) return Outcome(merged, false, "ink ✓")
            // Nothing to create on the server: an empty document with no remote copy is not
            // uploaded.
            if (remote.mergedDoc == null && isEmpty(merged)) {
                return Outcome(merged, false, "ink —")
            }
            // Read-only is checked only after the merge, so remote ink is still brought down and
            // returned.
            if (state.readOnly) {
                // Read-only item: keep the merge local.
                return Outcome(merged, false, "ink ↓ (read-only)", readOnly = true)
            }
            // Fetch again right before the push so a concurrent change
            // is caught.
            pendingUpload = transport.fetch()
        }
    }

    // A document with no ink, no tombstones, no reading state and no
    // paper card.
    private fun isEmpty(doc: ByteArray): Boolean {
        val root = JSONObject(String(doc, Charsets.UTF_8))
        return (root.optJSONArray("pdf")?.length() ?: 0) == 0 &&
            (root.optJSONArray("reading")?.length() ?: 0) == 0 &&
            (root.optJSONObject("tombstones")?.length() ?: 0) == 0 &&
            (root.optJSONObject("readingState")?.length() ?: 0) == 0 &&
            !root.has("paperCard")
    }

    private fun withReadingState(doc: ByteArray): ByteArray {
        val share = readingState ?: return doc
        val entry = share.localEntry() ?: return doc
        // The device ID is quoted. The entry is spliced in raw and must already be a JSON value.
        val params = "{\"deviceId\":${JSONObject.quote(share.deviceId)},\"state\":$entry}"
        // If the core call fails, the document is used without this device's reading state, and
        // the round continues.
        return runCatching {
            BradaniaCore.inkSetReadingState(doc, params.toByteArray())
        }.getOrDefault(doc)
    }

    private fun adoptReadingState(doc: ByteArray) {
        val share = readingState ?: return
        val entry = share.localEntry()
        // With no local entry, the fold runs on the document's reading state alone.
        val params = if (entry != null) """{"local":$entry}""" else "{}"
        // A failed fold or a missing "state" object leaves the stored reading state unchanged.
        val folded = runCatching {
            BradaniaCore.inkFoldReadingState(doc, params.toByteArray())
        }.getOrNull() ?: return
        val folded_state = JSONObject(String(folded)).optJSONObject("state") ?: return
        share.adopt(folded_state.toString())
    }

    class ReadingStateShare(
        val deviceId: String,
        val localEntry: () -> String?,
        val adopt: (String) -> Unit,
    )

    companion object {
        /// A round that would erase at least half of 10 or more strokes
        /// is held instead of pushed.
        const val ERASURE_FRACTION = 0.5
        const val ERASURE_FLOOR = 10

        /// How many times a round merges again after the remote changed.
        const val CONFLICT_RETRIES = 3

        // A paper card used to probe the schema of a document carrying one.
        private const val SCHEMA_PROBE_CARD =
            """{"dropped":0,"fields":{},"madeAt":"2026-10-07T00:00:00Z","modelID":"probe","passages":[]}"""

        /// The document schema this build's bindings encode.
        val CURRENT_SCHEMA by lazy {
            val fresh = BradaniaCore.inkEmpty("schema-probe")
            val carded = runCatching {
                BradaniaCore.inkSetPaperCard(
                    fresh,
                    SCHEMA_PROBE_CARD.toByteArray(),
                )
            }.getOrNull()
            // The carded probe can report a higher schema than an empty document. If setting the
            // card fails, only the empty document's schema is used.
            maxOf(
                JSONObject(String(fresh, Charsets.UTF_8)).getInt("schema"),
                carded?.let { JSONObject(String(it, Charsets.UTF_8)).getInt("schema") } ?: 0,
            )
        }

        /// Counts the strokes in local and how many of them the merge
        /// would erase. A stroke missing from the merge is not counted
        /// when a remote-only stroke of the same shape arrived in the
        /// same group in its place.
        internal fun erasure(local: ByteArray, merged: ByteArray): Pair<Int, Int> {
            val mine = strokeGroups(local)
            val theirs = strokeGroups(merged)
            // Live IDs are collected across all groups, so a stroke that moved to another page or
            // bucket is not counted as missing.
            val localLive = mine.values.flatMapTo(HashSet()) { ss -> ss.map { it.getString("id") } }
            val remoteLive = theirs.values
                .flatMapTo(HashSet()) { ss -> ss.map { it.getString("id") } }
            var erased = 0
            for ((group, strokes) in mine) {
                val missing = strokes.filter { it.getString("id") !in remoteLive }
                if (missing.isEmpty()) continue
                val arrivals = HashMap<String, Int>()
                for (arrival in theirs[group].orEmpty()) {
                    if (arrival.getString("id") !in localLive) {
                        // Remote-only strokes are counted per shape. Each one can excuse one
                        // missing local stroke of the same shape, for example a stroke redrawn
                        // elsewhere on the page by another device. Two missing strokes against one
                        // matching arrival leave one erased.
                        arrivals.merge(shapeKey(arrival), 1, Int::plus)
                    }
                }
                if (arrivals.isEmpty()) {
                    // Nothing remote-only arrived in this group: the whole
                    // missing remainder counts as erased.
                    erased += missing.size
                    continue
                }
                for (stroke in missing) {
                    val key = shapeKey(stroke)
                    val available = arrivals[key] ?: 0
                    if (available > 0) arrivals[key] = available - 1
                    else erased++
                }
            }
            // The first value is the number of distinct local stroke IDs, not list entries, so a
            // duplicated ID counts once.
            return localLive.size to erased
        }

        /// Stroke identity modulo position: tool, color, width, and the
        /// point list relative to its first point, in hundredths.
        internal fun shapeKey(stroke: JSONObject): String {
            val key = StringBuilder()
            key.append(stroke.optString("tool")).append('|')
                .append(stroke.optString("color")).append('|')
                .append(Math.round(stroke.optDouble("width", 0.0) * 100)).append('|')
            val points = stroke.optJSONArray("points") ?: return key.toString()
            // A stroke with no points keys only on tool, color and width.
            if (points.length() == 0) return key.toString()
            val base = points.getJSONObject(0)
            val baseX = base.optDouble("x", 0.0)
            val baseY = base.optDouble("y", 0.0)
            for (i in 0 until points.length()) {
                val p = points.getJSONObject(i)
                // Points are offset from the first point and scaled by 100. For example,
                // (10,10),(10.5,11) gives "0,0;50,100;", which matches the same stroke drawn
                // anywhere else.
                key.append(Math.round((p.optDouble("x", 0.0) - baseX) * 100)).append(',')
                    .append(Math.round((p.optDouble("y", 0.0) - baseY) * 100)).append(';')
            }
            return key.toString()
        }

        /// Strokes grouped by surface and owning group.
        private fun strokeGroups(doc: ByteArray): Map<String, List<JSONObject>> {
            // A document that is not a JSON object throws here. The exception propagates through
            // sync as a broken round.
            val root = JSONObject(String(doc))
            val out = LinkedHashMap<String, MutableList<JSONObject>>()
            for ((array, by) in listOf("pdf" to "pageIndex", "reading" to "bucket")) {
                val groups = root.optJSONArray(array) ?: continue
                for (i in 0 until groups.length()) {
                    val group = groups.getJSONObject(i)
                    val strokes = group.optJSONArray("strokes") ?: continue
                    // Keys look like "pdf:3" or "reading:<bucket>". Groups with the same surface
                    // and key are pooled into one list.
                    out.getOrPut("$array:${group.opt(by)}") { ArrayList(strokes.length()) }
                        .let { list ->
                            for (s in 0 until strokes.length()) list.add(strokes.getJSONObject(s))
                        }
                }
            }
            return out
        }

        fun readingShare(documentId: String, groupId: String?): ReadingStateShare? {
            // Grouped items keep reading state local-only.
            if (groupId != null) return null
            return ReadingStateShare(
                deviceId = AppPrefs.installId,
                localEntry = { ReadingStateStore.wireEntry(documentId) },
                adopt = { ReadingStateStore.adoptMerged(documentId, it) },
            )
        }
    }
}
