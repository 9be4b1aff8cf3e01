package com.bradania.mendeley.ink

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.ui.AppPrefs
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * One sync round of a document's ink with Mendeley: fetch the server's copy, merge it with the
 * local doc through the core, hold back merges that look harmful, and push the rest.
 */
class InkSyncEngine(
    client: MendeleyClient,
    private val documentId: String,
    /** Per-document sync state kept across runs. When null, each run learns a read-only account
     *  or a refused push from the server again. */
    private val stateStore: InkSyncStateStore? = null,
    /** Reading position shared through the ink doc. Null when it is not shared. */
    private val readingState: ReadingStateShare? = null,
) {
    private val transport = MendeleyInkTransport(client, documentId)

    data class Outcome(
        val doc: ByteArray,
        val pushed: Boolean,
        val message: String,
        /** Set when this round held because the merge would erase too much local ink. */
        val erasureHold: ErasureHold? = null,
        /** The server's file is gone although it was pushed before; the local ink is kept. */
        val remoteDeleted: Boolean = false,
        /** The push was refused with 403, or is known to be refused for this document. */
        val readOnly: Boolean = false,
        /** Local changes were held because the server holds a newer or unreadable generation. */
        val heldForNewerSchema: Boolean = false,
        /** Header of the last server doc the round saw. */
        val remote: InkDeviceRecord.RemoteHeader? = null,
        /** The push carried only a reading-state change. */
        val readingStateOnly: Boolean = false,
    ) {
        /** True when the round kept local ink back from the server. */
        val leftUnsent: Boolean
            get() = erasureHold != null || remoteDeleted || readOnly || heldForNewerSchema
    }

    data class ErasureHold(val localLive: Int, val erased: Int)

    /**
     * @param bypassErasureBreaker When true, the round pushes even a merge that would erase a
     *  large share of the local ink.
     */
    class Input(
        val local: ByteArray,
        val bypassErasureBreaker: Boolean = false,
    )

    suspend fun sync(local: ByteArray): Outcome = sync(Input(local))

    suspend fun sync(input: Input): Outcome {
        var fetched: ByteArray? = null
        return try {
            // The header reflects the last fetch the round saw, including re-fetches made during
            // conflict retries.
            round(input) { fetched = it }.copy(remote = InkDeviceRecord.RemoteHeader.of(fetched))
                .also { stateStore?.noteRound(documentId, input.local, it.doc, it.leftUnsent) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stateStore?.noteBrokenRound(documentId, input.local)
            throw e
        }
    }

    private suspend fun round(input: Input, seen: (ByteArray?) -> Unit): Outcome {
        var local = withReadingState(input.local)
        val state = stateStore?.get(documentId) ?: InkSyncStateStore.State()
        var remote = transport.fetch()
        seen(remote.mergedDoc)

        // The server's file is gone although this device pushed before: keep the local ink.
        if (remote.mergedDoc == null && state.lastPushedVersion != null) {
            stateStore?.update(documentId) { it.copy(remoteDeleted = true) }
            return Outcome(local, false, "ink held (deleted on server)", remoteDeleted = true)
        }
        // The file is back, so the deleted mark is lifted and this round syncs normally.
        if (remote.mergedDoc != null && state.remoteDeleted) {
            stateStore?.update(documentId) { it.copy(remoteDeleted = false) }
        }

        repeat(CONFLICT_RETRIES + 1) { attempt ->
            if (remote.unreadableGenerations > 0) {
                // When the server holds generations this build can't read, it only goes on if the
                // core can still load the merged head.
                val head = remote.mergedDoc?.let { BradaniaCore.inkLoad(it) }
                if (head == null) {
                    return Outcome(local, false, "ink ↓ (no generation on server this build reads)",
                        heldForNewerSchema = !isEmpty(local))
                }
            }
            val merged = remote.mergedDoc?.let { BradaniaCore.mergeInkRound(local, it) } ?: local
            adoptReadingState(merged)
            if (remote.mergedDoc != null && !input.bypassErasureBreaker) {
                val (localLive, erased) = erasure(local, merged)
                // Holds only when at least ERASURE_FLOOR local strokes exist and half or more
                // would go. With 10 live strokes, 5 erased holds the round, 4 does not; with 9
                // live strokes nothing is ever held.
                if (localLive >= ERASURE_FLOOR && erased > 0 && erased.toDouble() / localLive >= ERASURE_FRACTION) {
                    return Outcome(local, false, "ink held (would erase $erased of $localLive)",
                        ErasureHold(localLive, erased))
                }
            }
            // Comparisons below judge what will actually be sent.
            val toSend = NoteInk.forWire(merged)
            // A doc with no schema field is taken as this build's schema. A remote that isn't
            // valid JSON throws here and ends the round as broken.
            val remoteN = remote.mergedDoc?.let { JSONObject(String(it, Charsets.UTF_8)).optInt("schema", CURRENT_SCHEMA) }
            if (remoteN != null && remoteN > CURRENT_SCHEMA) {
                return Outcome(merged, false, "ink ↓ (newer schema on server)",
                    heldForNewerSchema = remote.mergedDoc?.let { sameContent(toSend, it) } == false)
            }
            if (remote.unreadableGenerations > 0) {
                return Outcome(merged, false, "ink ↓ (unreadable generation on server)",
                    heldForNewerSchema = remote.mergedDoc?.let { sameContent(toSend, it) } == false)
            }

            val rule = remote.mergedDoc?.let { pushRule(toSend, it) }
            // Nothing to push when the core finds the content unchanged; a null rule from an
            // unparsable verdict falls through to the push path.
            if (rule?.sameContent == true) return Outcome(merged, false, "ink ✓")

            val reading = readingState?.let { share ->
                remote.mergedDoc?.let { readingStateDelta(toSend, it, share.deviceId) }
            }

            return when {
                // A push that would only update this device's opening times is skipped.
                reading == ReadingStateDelta.OPENED -> Outcome(merged, false, "ink ✓ (opened only)")
                // Nothing on the server and nothing local: no file is created.
                remote.mergedDoc == null && isEmpty(toSend) -> Outcome(merged, false, "ink —")
                // Known to be refused: don't pay for the attempt again.
                state.readOnly -> Outcome(merged, false, "ink ↓ (read-only)", readOnly = true)

                else -> {
                    val updateOnly = rule?.updateOnly == true
                    // An update-only push refused once is not retried until a later push succeeds
                    // and clears the flag.
                    if (updateOnly && state.updateOnlyPushRefused) {
                        return Outcome(merged, false, "ink ↓ (update-only push refused before)")
                    }
                    // Look again right before pushing; if the server moved on, merge once more.
                    val current = transport.fetch()
                    // The push carries remote.files, the files the merge was made against, so
                    // pushing after the server moved never removes a version the merge never saw.
                    // Each retry merges the already merged doc against the newer copy; the last
                    // attempt pushes anyway.
                    if (current.version != remote.version && attempt < CONFLICT_RETRIES) {
                        remote = current
                        seen(remote.mergedDoc)
                        local = merged
                        return@repeat
                    }
                    val version = try {
                        transport.push(toSend, remote.files)
                    } catch (e: MendeleyApiException) {
                        // 403 on an update-only push marks only that kind of push as refused; any
                        // other 403 marks the document read-only. Other errors reach sync, which
                        // records a broken round.
                        if (e.code == 403) {
                            if (updateOnly) {
                                stateStore?.update(documentId) { it.copy(updateOnlyPushRefused = true) }
                                return Outcome(merged, false, "ink ↓ (update-only push refused)")
                            } else {
                                stateStore?.update(documentId) { it.copy(readOnly = true) }
                                return Outcome(merged, false, "ink ↓ (read-only)", readOnly = true)
                            }
                        } else throw e
                    }
                    stateStore?.update(documentId) {
                        // A successful push clears the deleted and refused flags so later rounds
                        // push normally.
                        it.copy(lastPushedVersion = version, remoteDeleted = false, updateOnlyPushRefused = false)
                    }
                    val readingOnly = reading == ReadingStateDelta.READING
                    Outcome(merged, true, if (readingOnly) "ink ↑ (reading state)" else "ink ↑", readingStateOnly = readingOnly)
                }
            }
        }
        // Reached only when every attempt ended in a retry; all other branches return from inside
        // the loop.
        error("ink sync gave up after $CONFLICT_RETRIES conflict retries")
    }

    private fun isEmpty(doc: ByteArray): Boolean {
        val root = JSONObject(String(doc, Charsets.UTF_8))
        return (root.optJSONArray("pdf")?.length() ?: 0) == 0 &&
            (root.optJSONArray("reading")?.length() ?: 0) == 0 &&
            (root.optJSONArray("notes")?.length() ?: 0) == 0 &&
            (root.optJSONObject("tombstones")?.length() ?: 0) == 0 &&
            (root.optJSONObject("readingState")?.length() ?: 0) == 0 &&
            !root.has("paperCard")
    }

    /** Stamps this device's reading-state entry into the doc; on any failure the doc stays as it was. */
    private fun withReadingState(doc: ByteArray): ByteArray {
        val share = readingState ?: return doc
        val entry = share.localEntry() ?: return doc
        val params = """{"deviceId":${JSONObject.quote(share.deviceId)},"state":$entry}"""
        // A core failure leaves the doc without the local entry rather than failing the round.
        return runCatching { BradaniaCore.inkSetReadingState(doc, params.toByteArray()) }.getOrDefault(doc)
    }

    /** Folds the doc's reading-state entries with the local one and hands the result to the share. */
    private fun adoptReadingState(doc: ByteArray) {
        val share = readingState ?: return
        val e = share.localEntry()
        val params = if (e != null) "{\"local\":$e}" else "{}"
        // Any core failure or missing state leaves the share untouched.
        val folded = runCatching { BradaniaCore.inkFoldReadingState(doc, params.toByteArray()) }.getOrNull() ?: return
        val state = JSONObject(String(folded, Charsets.UTF_8)).optJSONObject("state") ?: return
        share.adopt(state.toString())
    }

    companion object {
        const val ERASURE_FLOOR = 10
        const val ERASURE_FRACTION = 0.5

        // Conflict-retry ceiling of a round.
        const val CONFLICT_RETRIES = 3

        /** Local live stroke count and how many of those strokes the merge dropped. */
        internal fun erasure(local: ByteArray, merged: ByteArray): Pair<Int, Int> {
            val localGroups = strokeGroups(local)
            val mergedGroups = strokeGroups(merged)
            val localIds = localGroups.values.flatMapTo(HashSet()) { strokes -> strokes.map { it.getString("id") } }
            val mergedIds = mergedGroups.values.flatMapTo(HashSet()) { strokes -> strokes.map { it.getString("id") } }

            var erased = 0
            // Dropped strokes are matched against new strokes of the same group only, so a stroke
            // redrawn on another page still counts as erased.
            for ((group, localStrokes) in localGroups) {
                val missing = localStrokes.filter { it.getString("id") !in mergedIds }
                if (missing.isEmpty()) continue
                // A new stroke of the same shape in the group stands in for a dropped one.
                val shapeBudget = mergedGroups[group].orEmpty()
                    .filter { it.getString("id") !in localIds }
                    .groupingBy { shapeKey(it) }.eachCount().toMutableMap()
                // No new strokes in this group, so every missing local stroke counts as erased
                // without building shape keys.
                if (shapeBudget.isEmpty()) { erased += missing.size; continue }
                for (stroke in missing) {
                    val key = shapeKey(stroke)
                    val waiting = shapeBudget[key] ?: 0
                    // Each new stroke can stand in for one dropped stroke only: two dropped
                    // strokes of one shape with one new stroke of that shape give one erased.
                    if (waiting > 0) shapeBudget[key] = waiting - 1 else erased++
                }
            }
            // The first value counts distinct ids across all groups, so a stroke id repeated in
            // two groups counts once there but can be counted as erased twice.
            return localIds.size to erased
        }

        // shape = drawn tool + colour + every point relative to the first, in hundredths
        internal fun shapeKey(stroke: JSONObject): String {
            val key = StringBuilder()
                .append(drawnTool(stroke.optString("tool")))
                .append('|').append(stroke.optString("color")).append('|')
            val points = stroke.optJSONArray("points") ?: return key.toString()
            if (points.length() == 0) return key.toString()
            val ox = points.getJSONObject(0).optDouble("x", 0.0)
            val oy = points.getJSONObject(0).optDouble("y", 0.0)
            for (i in 0 until points.length()) {
                val p = points.getJSONObject(i)
                // Offsets from the first point make a stroke drawn at another place match the same
                // shape. Rounding to hundredths means a point at x 10.004 against origin 10.0 keys
                // as 0, at 10.006 as 1.
                key.append(Math.round((p.optDouble("x", 0.0) - ox) * 100)).append(',')
                    .append(Math.round((p.optDouble("y", 0.0) - oy) * 100)).append(';')
            }
            return key.toString()
        }

        // Any other tool keys as pen.
        private val KNOWN_TOOLS = setOf("pen", "marker", "pencil")

        internal fun drawnTool(tool: String): String = if (tool in KNOWN_TOOLS) tool else "pen"

        private fun strokeGroups(doc: ByteArray): Map<String, List<JSONObject>> {
            val json = JSONObject(String(doc, Charsets.UTF_8))
            val groups = LinkedHashMap<String, MutableList<JSONObject>>()
            for ((field, key) in listOf("pdf" to "pageIndex", "reading" to "bucket")) {
                val segments = json.optJSONArray(field) ?: continue
                for (i in 0 until segments.length()) {
                    val segment = segments.getJSONObject(i)
                    val strokes = segment.optJSONArray("strokes") ?: continue
                    // Segments with the same field and key value share one group, so two pdf
                    // segments for page 3 both key as "pdf:3". A segment without the key groups
                    // under "null".
                    val list = groups.getOrPut("$field:${segment.opt(key)}") { ArrayList(strokes.length()) }
                    for (j in 0 until strokes.length()) list += strokes.getJSONObject(j)
                }
            }
            return groups
        }

        private const val SCHEMA_PROBE_CARD =
            """{"dropped":0,"fields":{},"madeAt":"2026-10-07T00:00:00Z","modelID":"probe","passages":[]}"""

        /**
         * The ink schema this build's core writes. Asked from the core; when it gives no answer,
         * the highest schema the core stamps on a fresh doc or on one carrying a paper card.
         */
        val CURRENT_SCHEMA: Int by lazy {
            runCatching {
                // The lazy value is computed once; a failure to parse the core's answer falls back
                // to probing fresh docs.
                JSONObject(String(BradaniaCore.inkSchema(), Charsets.UTF_8)).getInt("currentSchema")
            }.getOrNull()
                ?: run {
                    val empty = BradaniaCore.inkEmpty("schema-probe")
                    // A paper card may raise the stamped schema, so the probe doc with a card is
                    // compared against the empty one and the higher number wins.
                    val ensured = runCatching { BradaniaCore.inkSetPaperCard(empty, SCHEMA_PROBE_CARD.toByteArray()) }.getOrNull()
                    maxOf(
                        JSONObject(String(empty, Charsets.UTF_8)).getInt("schema"),
                        ensured?.let { JSONObject(String(it, Charsets.UTF_8)).getInt("schema") } ?: 0,
                    )
                }
        }

        /** Reading-position sharing for a document; none for group documents. */
        fun readingShare(documentId: String, groupId: String?): ReadingStateShare? =
            if (groupId != null) null else ReadingStateShare(
                deviceId = AppPrefs.installId,
                localEntry = { ReadingStateStore.wireEntry(documentId) },
                adopt = { ReadingStateStore.adoptMerged(documentId, it) },
            )

        enum class ReadingStateDelta { OPENED, READING, MORE }

        /** The core's verdict on two docs: the same content, or the same apart from what this build adds. */
        class PushRule(val sameContent: Boolean, val updateOnly: Boolean)

        internal fun pushRule(merged: ByteArray, remote: ByteArray): PushRule? {
            val rule = BradaniaCore.inkSameContent(merged, remote)?.let {
                runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull()
            } ?: return null
            return PushRule(
                rule.optBoolean("sameContent"),
                rule.optBoolean("sameContentApartFromWhatThisBuildAdds"),
            )
        }

        internal fun sameContent(a: ByteArray, b: ByteArray): Boolean =
            a.contentEquals(b) || pushRule(a, b)?.sameContent == true

        internal fun sameContentApartFromWhatThisBuildAdds(a: ByteArray, b: ByteArray): Boolean =
            pushRule(a, b)?.updateOnly == true

        // Fields of a reading-state entry that change by merely opening the document.
        private val OPENING_FIELDS = listOf("lastOpenedAt", "updatedAt")

        /**
         * OPENED when `sent` differs from `remote` only in this device's opening fields, READING
         * when only in this device's reading-state entry, MORE otherwise.
         */
        internal fun readingStateDelta(sent: ByteArray, remote: ByteArray, deviceId: String): ReadingStateDelta {
            val root = runCatching { JSONObject(String(sent, Charsets.UTF_8)) }.getOrNull() ?: return ReadingStateDelta.MORE
            val states = root.optJSONObject("readingState") ?: return ReadingStateDelta.MORE
            val mine = states.optJSONObject(deviceId) ?: return ReadingStateDelta.MORE
            val theirs = runCatching { JSONObject(String(remote, Charsets.UTF_8)) }.getOrNull()
                ?.optJSONObject("readingState")?.optJSONObject(deviceId)

            // Is `sent` the remote's content once this device's entry is replaced by `entry`?
            fun sameWith(entry: JSONObject?): Boolean {
                // This edits the parsed `sent` in place, so each call starts from what the
                // previous call left; the final comparison with theirs replaces whatever entry the
                // opened check put there.
                if (entry != null) states.put(deviceId, entry) else states.remove(deviceId)
                // An emptied map is removed entirely so a doc without any reading state on the
                // server can still compare equal.
                if (states.length() == 0) root.remove("readingState")
                val bytes = root.toString().toByteArray(Charsets.UTF_8)
                return pushRule(bytes, remote)?.sameContent == true
            }

            if (theirs != null) {
                // A copy of this device's entry with the opening fields taken from the remote; if
                // the docs then match, only opening changed.
                val opened = JSONObject(mine.toString())
                for (key in OPENING_FIELDS) {
                    if (theirs.has(key)) opened.put(key, theirs.get(key)) else opened.remove(key)
                }
                if (sameWith(opened)) {
                    return ReadingStateDelta.OPENED
                }
            }
            // With no remote entry for this device, sameWith(null) removes the local entry, so
            // READING means the only difference is the added entry.
            return if (sameWith(theirs)) ReadingStateDelta.READING else ReadingStateDelta.MORE
        }
    }

    /** The reading-position channel's hooks into the engine. */
    class ReadingStateShare(
        val deviceId: String,
        /** This device's reading-state entry as JSON, or null when there is none. */
        val localEntry: () -> String?,
        /** Takes the folded reading state. */
        val adopt: (String) -> Unit,
    )
}
