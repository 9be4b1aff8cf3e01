package com.bradania.zotero.ink

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.ui.AppPrefs
import org.json.JSONObject

/**
 * One ink sync round for a document: fetch the server's merged ink, merge it
 * with the local document, and push the result back unless a hold applies
 * (deleted on server, unreadable or newer-schema generations, mass erasure,
 * read-only endpoint, refused update-only push).
 */
class InkSyncEngine(
    private val transport: InkTransport,
    /** The document id the sync state is stored under. */
    private val documentId: String,
    /** Persists per-document sync state; read at round start. */
    private val stateStore: InkSyncStateStore? = null,
    /** This device's reading-state slice, stamped into and folded out of the
     *  merged document; null leaves reading state untouched. */
    private val readingState: ReadingStateShare? = null,
) {
    /** One round's input: the local ink document. `bypassErasureBreaker`
     *  skips the mass-erasure check for this round. */
    class Input(
        val local: ByteArray,
        val bypassErasureBreaker: Boolean = false,
    )

    /** The round's result: `remoteDeleted` means the server document vanished
     *  after a prior push; `readOnly` means the server refused ink pushes;
     *  `heldForNewerSchema` means the server holds content this build cannot
     *  merge and our result differs from it; `erasureHold` means the
     *  mass-erasure breaker tripped; `itemsUnsent` carries an items failure. */
    data class Outcome(
        val doc: ByteArray,
        val pushed: Boolean,
        val message: String,
        val erasureHold: ErasureHold? = null,
        val remoteDeleted: Boolean = false,
        val readOnly: Boolean = false,
        val itemTable: InkItemTable? = null,
        val heldForNewerSchema: Boolean = false,
        val itemsUnsent: Throwable? = null,
        /** Header of the server document this round last saw. */
        val remote: InkDeviceRecord.RemoteHeader? = null,
    ) {
        /** True when any hold left the local document unsent. */
        val leftUnsent: Boolean
            get() = itemsUnsent != null || readOnly || erasureHold != null ||
                remoteDeleted || heldForNewerSchema
    }

    /** A held round's numbers: live local strokes and how many the merge
     *  would erase. */
    data class ErasureHold(val localLive: Int, val erased: Int)

    suspend fun sync(local: ByteArray): Outcome = sync(Input(local))

    suspend fun sync(input: Input): Outcome {
        var fetched: ByteArray? = null
        val outcome = round(input) { fetched = it }
        /**
         * The header comes from the last server document seen, including one from a conflict
         * retry, not only the first fetch.
         */
        return outcome.copy(remote = InkDeviceRecord.RemoteHeader.of(fetched))
    }

    /** The remote state; a transport that finds none reads as a remote without a document. */
    private suspend fun fetched(): InkTransport.Remote =
        transport.fetch() ?: InkTransport.Remote(mergedDoc = null, version = null, files = emptyList())

    private suspend fun round(input: Input, seen: (ByteArray?) -> Unit): Outcome {
        // Stamp this device's reading-state entry before merging.
        var local = withReadingState(input.local)

        // State is read once per round; updates made during the round are not seen by later checks
        // in it.
        val state = stateStore?.get(documentId) ?: InkSyncStateStore.State()

        fun record(version: String?) =
            stateStore?.update(documentId) {
                it.copy(
                    // A transport that names no version leaves the last known one.
                    lastPushedVersion = version ?: it.lastPushedVersion,
                    updateOnlyPushRefused = false,
                    remoteDeleted = false,
                )
            }

        var remote = fetched()
        seen(remote.mergedDoc)
        // A missing server document after an earlier push is held, never
        // treated as an empty remote.
        if (remote.mergedDoc == null && state.lastPushedVersion != null) {
            // Marking the document as deleted lets the next round with a present remote clear the
            // mark.
            stateStore?.update(documentId) { it.copy(remoteDeleted = true) }
            return Outcome(doc = local, pushed = false,
                message = "ink held (deleted on server)", remoteDeleted = true)
        }
        // A present remote clears the deleted mark.
        if (remote.mergedDoc != null && state.remoteDeleted) {
            stateStore?.update(documentId) { it.copy(remoteDeleted = false) }
        }

        var merged = local
        var updateOnly = false
        for (attempt in 0..CONFLICT_RETRIES) {
            // When some generations are unreadable but the merged document still loads, the round
            // goes on to merge, then stops at the unreadable-generation hold before any push.
            if (remote.unreadableGenerations > 0) {
                val loaded = remote.mergedDoc?.let { BradaniaCore.inkLoad(it) }
                if (loaded == null) {
                    // Nothing on the server this build can load: hold rather
                    // than overwrite it.
                    return Outcome(
                        doc = local, pushed = false,
                        message = "ink ↓ (no generation on server this build reads)",
                        heldForNewerSchema = !isEmpty(local),
                    )
                }
            }
            merged = remote.mergedDoc?.let { BradaniaCore.mergeInkRound(local, it) } ?: local
            // The reading state is adopted on every attempt, including attempts that end in a
            // hold.
            adoptReadingState(merged)
            // The breaker only applies when there was a server document to merge with. With no
            // remote, the merge result is the local document, so nothing can be erased.
            if (remote.mergedDoc != null && !input.bypassErasureBreaker) {
                val (localLive, erased) = erasure(local, merged)
                // Hold when the merge would erase a large share of enough
                // local strokes.
                if (localLive >= ERASURE_FLOOR && erased > 0 &&
                    erased.toDouble() / localLive >= ERASURE_FRACTION
                ) {
                    return Outcome(doc = local, pushed = false,
                        message = "ink held (would erase $erased of $localLive)",
                        erasureHold = ErasureHold(localLive, erased))
                }
            }
            val sent = NoteInk.forWire(merged)

            val remoteSchema = remote.mergedDoc?.let {
                JSONObject(String(it, Charsets.UTF_8)).optInt("schema", CURRENT_SCHEMA)
            }
            // A missing "schema" key counts as the current schema, so only an explicit higher
            // number holds the push.
            if (remoteSchema != null && remoteSchema > CURRENT_SCHEMA) {
                return Outcome(doc = merged, pushed = false,
                    message = "ink ↓ (newer schema on server)",
                    heldForNewerSchema = remote.mergedDoc?.let { !sameContent(sent, it) } ?: false)
            }

            // Never overwrite a server document with generations this build
            // cannot read.
            if (remote.unreadableGenerations > 0) {
                return Outcome(doc = merged, pushed = false,
                    message = "ink ↓ (unreadable generation on server)",
                    heldForNewerSchema = remote.mergedDoc?.let { !sameContent(sent, it) } ?: false)
            }

            // With no server document, rule stays null; the push is then decided by isEmpty and
            // the read-only and update-only checks.
            val rule = remote.mergedDoc?.let { pushRule(sent, it) }
            when {
                rule?.sameContent == true ->
                    return Outcome(doc = merged, pushed = false, message = "ink ✓")
                // Nothing to send and nothing on the server.
                remote.mergedDoc == null && isEmpty(sent) ->
                    return Outcome(doc = merged, pushed = false, message = "ink —")
            }

            // The read-only flag is checked only after the no-op cases, so an unchanged document
            // still reports "ink ✓" on a read-only endpoint.
            if (state.readOnly) {
                return Outcome(doc = merged, pushed = false,
                    message = "ink ↓ (read-only)", readOnly = true)
            }

            // An update-only push that was refused before is not retried.
            updateOnly = rule?.updateOnly == true
            if (updateOnly && state.updateOnlyPushRefused) {
                return Outcome(doc = merged, pushed = false,
                   message = "ink ↓ (update-only push refused before)")
            }

            val current = fetched()
            // The version is checked again just before pushing, and the merge is redone against
            // the newer server document. On the last attempt the push goes ahead with `remote`, the
            // state the merge was made against, so the transport's own conflict check decides.
            if (current.version != remote.version && attempt < CONFLICT_RETRIES) {
                remote = current
                seen(remote.mergedDoc)
                // The merged result becomes the local side of the next attempt, so edits already
                // folded in are kept when the newer remote is merged.
                local = merged
                continue
            }
            try {
                val version = transport.push(sent, remote)
                record(version)
                return Outcome(doc = merged, pushed = true, message = "ink ↑")
            } catch (e: InkTransportReadOnly) {
                // A refused update-only push is remembered on its own, so the endpoint is not
                // marked read-only because it turned down a push that only adds what this build
                // adds.
                if (updateOnly) {
                    stateStore?.update(documentId) { it.copy(updateOnlyPushRefused = true) }
                    return Outcome(doc = merged, pushed = false,
                        message = "ink ↓ (update-only push refused)")
                }
                // Remember the endpoint as read-only.
                stateStore?.update(documentId) { it.copy(readOnly = true) }
                return Outcome(doc = merged, pushed = false,
                    message = "ink ↓ (read-only)", readOnly = true)
            } catch (conflict: InkTransportConflict) {
                // Retry against the conflict's carried state, or a fresh fetch.
                if (attempt == CONFLICT_RETRIES) throw conflict
                // A conflict on the last attempt is rethrown rather than retried, so there are at
                // most four push attempts in all.
                remote = conflict.current ?: fetched()
                seen(remote.mergedDoc)
                local = merged
            }
        }
        // The message names 3 because CONFLICT_RETRIES is 3; the loop runs attempts 0..3, and
        // every path inside it returns, continues or throws, so this line is reached only if that
        // changes.
        throw IllegalStateException("ink sync gave up after 3 conflict retries")
    }

    /** True when the document carries no ink, notes, tombstones, reading
     *  state or paper card. */
    private fun isEmpty(doc: ByteArray): Boolean {
        val root = JSONObject(String(doc, Charsets.UTF_8))
        return (root.optJSONArray("pdf")?.length() ?: 0) == 0 &&
            (root.optJSONArray("reading")?.length() ?: 0) == 0 &&
            (root.optJSONArray("notes")?.length() ?: 0) == 0 &&
            (root.optJSONObject("tombstones")?.length() ?: 0) == 0 &&
            (root.optJSONObject("readingState")?.length() ?: 0) == 0 &&
            !root.has("paperCard")
    }

    /** Stamps this device's reading-state entry into the document; returns
     *  the document unchanged when there is nothing to stamp or it fails. */
    private fun withReadingState(doc: ByteArray): ByteArray {
        val share = readingState ?: return doc
        val entry = share.localEntry() ?: return doc
        val params = """{"deviceId":${JSONObject.quote(share.deviceId)},"state":$entry}"""
        // A failing stamp is swallowed so that reading state never blocks ink sync.
        return runCatching {
            BradaniaCore.inkSetReadingState(doc, params.toByteArray())
        }.getOrElse { doc }
    }

    /** Folds the merged reading state out of the document and hands it to
     *  the share. */
    private fun adoptReadingState(doc: ByteArray) {
        val share = readingState ?: return
        val entry = share.localEntry()
        // With no local entry, "{}" still asks the core to fold the merged state out.
        val params = if (entry == null) "{}" else """{"local":$entry}"""
        val structure = runCatching {
            BradaniaCore.inkFoldReadingState(doc, params.toByteArray())
        }.getOrNull() ?: return
        val dto = JSONObject(String(structure, Charsets.UTF_8))
        (dto.optJSONObject("state")?.toString())?.let(share.adopt)
    }

    companion object {
        const val ERASURE_FLOOR = 10
        const val ERASURE_FRACTION = 0.5
        const val CONFLICT_RETRIES = 3

        /** Schema this build writes: the core's reported current schema, or
         *  else the highest schema of a fresh document and a card write. */
        val CURRENT_SCHEMA: Int by lazy {
            val core = runCatching {
                JSONObject(String(BradaniaCore.inkSchema(), Charsets.UTF_8))
                    .getInt("currentSchema")
            }.getOrNull()
            // Falls back to probing when the core's schema report is missing or unparseable. If
            // the card write fails, its schema counts as 0, so the fresh document's schema is
            // used.
            core ?: run {
                val fresh = BradaniaCore.inkEmpty("schema-probe")
                val carded = runCatching {
                    BradaniaCore.inkSetPaperCard(fresh, SCHEMA_PROBE_CARD.toByteArray())
                }.getOrNull()
                maxOf(
                    JSONObject(String(fresh, Charsets.UTF_8)).getInt("schema"),
                    carded?.let { JSONObject(String(it, Charsets.UTF_8)).getInt("schema") } ?: 0,
                )
            }
        }

        private const val SCHEMA_PROBE_CARD =
            """{"dropped":0,"fields":{},"madeAt":"2026-10-07T00:00:00Z",""" +
            """"modelID":"probe","passages":[]}"""

        /** Returns the live local stroke count and how many of them the merge
         *  removed. Strokes whose id vanished but whose shape arrived under a
         *  new id in the same group are not counted as erased. */
        internal fun erasure(local: ByteArray, merged: ByteArray): Pair<Int, Int> {
            fun strokeGroups(doc: ByteArray): Map<String, List<JSONObject>> {
                val root = JSONObject(String(doc, Charsets.UTF_8))
                val out = mutableMapOf<String, MutableList<JSONObject>>()
                // Strokes grouped per page and per reading bucket.
                for ((surface, key) in listOf("pdf" to "pageIndex", "reading" to "bucket")) {
                    val rows = root.optJSONArray(surface) ?: continue
                    for (row in 0 until rows.length()) {
                        val obj = rows.getJSONObject(row)
                        val strokes = obj.optJSONArray("strokes") ?: continue
                        // The group key is the surface plus the page index or bucket, for example
                        // "pdf:3". A row without the key groups under "null".
                        val bucket = out.getOrPut("$surface:${obj.opt(key)}") {
                            mutableListOf()
                        }
                        for (i in 0 until strokes.length()) bucket.add(strokes.getJSONObject(i))
                    }
                }
                return out
            }
            val mine = strokeGroups(local)
            val theirs = strokeGroups(merged)
            // Ids are gathered across all groups, so a stroke that moved to another group with the
            // same id is not counted as erased.
            val stillLiveIds = theirs.values.flatMapTo(HashSet()) { it.map { stroke -> stroke.getString("id") } }
            val liveIds = mine.values.flatMapTo(HashSet()) { it.map { stroke -> stroke.getString("id") } }
            var erased = 0
            for ((key, strokes) in mine) {
                // Duplicate ids in the local groups count once in liveIds but once per occurrence
                // here, so erased can exceed localLive.
                val gone = strokes.filter { it.getString("id") !in stillLiveIds }
                if (gone.isEmpty()) continue
                // Count new strokes in the same group by shape.
                val remaining = HashMap<String, Int>()
                for (arrival in theirs[key].orEmpty()) {
                    // Only strokes with ids unknown locally count as arrivals. Such a stroke can
                    // stand in for a vanished stroke of the same shape.
                    if (arrival.getString("id") in liveIds) continue
                    remaining.merge(shapeKey(arrival), 1, Int::plus)
                }
                // No arrivals: every vanished stroke is an erasure.
                if (remaining.isEmpty()) {
                    erased += gone.size
                    continue
                }
                for (stroke in gone) {
                    val shape = shapeKey(stroke)
                    val left = remaining[shape] ?: 0
                    // Each arrival matches at most one vanished stroke. For example, two vanished
                    // strokes of one shape and one arrival of that shape count as one erasure.
                    if (left > 0) remaining[shape] = left - 1 else erased += 1
                }
            }
            // localLive counts distinct ids across both surfaces.
            return liveIds.size to erased
        }

        private val KNOWN_TOOLS = setOf("pen", "marker", "pencil")

        // Unknown tools are treated as the pen.
        internal fun drawnTool(tool: String): String =
            if (tool in KNOWN_TOOLS) tool else "pen"

        /** Shape identity of a stroke: tool, color and its points relative to
         *  the first point, rounded to hundredths. */
        internal fun shapeKey(stroke: JSONObject): String {
            // Tool and color lead the key, so the same points drawn with another tool or color are
            // a different shape.
            val sb = StringBuilder(drawnTool(stroke.optString("tool")))
                .append('|').append(stroke.optString("color")).append('|')
            val pts = stroke.optJSONArray("points") ?: return sb.toString()
            if (pts.length() == 0) return sb.toString()
            val origin = pts.getJSONObject(0)
            val originX = origin.optDouble("x", 0.0)
            val originY = origin.optDouble("y", 0.0)
            for (i in 0 until pts.length()) {
                val point = pts.getJSONObject(i)
                // Points are offset from the first point and scaled by 100, so a stroke moved as a
                // whole keeps its key. For example, (1.234, 2) from origin (1, 2) gives "23,0;".
                sb.append(Math.round((point.optDouble("x", 0.0) - originX) * 100)).append(',')
                    .append(Math.round((point.optDouble("y", 0.0) - originY) * 100)).append(';')
            }
            return sb.toString()
        }

        class PushRule(val sameContent: Boolean, val updateOnly: Boolean)

        internal fun sameContent(a: ByteArray, b: ByteArray): Boolean =
            a.contentEquals(b) || pushRule(a, b)?.sameContent == true

        /** Null when the core gives no answer or an unparseable one. */
        internal fun pushRule(merged: ByteArray, remote: ByteArray): PushRule? {
            val answer = BradaniaCore.inkSameContent(merged, remote) ?: return null
            val dto = runCatching { JSONObject(String(answer, Charsets.UTF_8)) }
                .getOrNull() ?: return null
            return PushRule(
                sameContent = dto.optBoolean("sameContent"),
                updateOnly = dto.optBoolean("sameContentApartFromWhatThisBuildAdds"),
            )
        }

        internal fun sameContentApartFromWhatThisBuildAdds(a: ByteArray, b: ByteArray): Boolean =
            pushRule(a, b)?.updateOnly ?: false

        /** The reading-state share for a document, or null for a group
         *  library. */
        fun readingShare(documentId: String, groupId: String?): ReadingStateShare? {
            // Group libraries share no reading state, so none is stamped or adopted for them.
            if (groupId != null) return null
            return ReadingStateShare(
                deviceId = AppPrefs.installId,
                localEntry = { ReadingStateStore.wireEntry(documentId) },
                adopt = { entry -> ReadingStateStore.adoptMerged(documentId, entry) },
            )
        }
    }

    /** Connects the engine to this device's reading-state record. */
    class ReadingStateShare(
        val deviceId: String,
        /** The local entry as wire JSON, or null when there is nothing to
         *  stamp. */
        val localEntry: () -> String?,
        /** Persists the merged reading state (wire JSON). */
        val adopt: (String) -> Unit,
    )
}
