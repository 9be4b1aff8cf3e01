package com.bradania.zotero.annotations

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.util.nowIso
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroForbiddenException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.isPermanentZoteroFailure
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/** Zotero sync for the annotations of one attachment, in ordered steps:
 *  1. fetch the remote annotations and push the planned deletes,
 *  2. fetch again and merge the remote rows into the document (the pull),
 *  3. push the deletes the pull planned and repair remote `sortIndex` fields,
 *  4. push pending creates and updates, each stamped with its `sortIndex`. */
class AnnotationSyncEngine(
    private val client: ZoteroClient,
    private val attachmentKey: String,
    private val groupId: String?,
    /** Page heights used to stamp each pushed annotation's `sortIndex`
     *  (see [ZoteroSortIndex]). */
    private val pageHeights: ZoteroSortIndex.PageHeights = ZoteroSortIndex.PageHeights.NONE,
    /** Backs the per-row refusal ledger (see [RefusedWrites]). A permanently refused write
     *  is remembered against the print it carried, so the next sync holds it instead of
     *  sending it again. Optional: without it refusals are not remembered across syncs. */
    private val refusedStore: RefusedWrites.Store? = null,
) {
    private val repair = SortIndexRepair(pageHeights, object : SortIndexRepair.Writer {
        override suspend fun patchSortIndex(key: String, sortIndex: String, orderIndex: Int) {
            val current = client.fetchItem(key, groupId)
            // Returns without patching when no head can be read; that counts as no failure.
            val head = AnnotationPatch.head(client.annotation(key, groupId)) ?: return
            val requested = AnnotationPatch.restoreBody(
                key = key,
                baseline = AnnotationPatch.note(head, "citationKey"),
                sortIndex = sortIndex,
                orderIndex = orderIndex,
            )
            val patch = ZoteroSortIndex.stamp(requested, pageHeights)
            // The version is read before the patch body is built, so a concurrent edit in between
            // shows up as a conflict and takes one retry.
            patchRetrying(key, patch, current.version)
        }
    })

    /** One fetch of the remote annotations: the decoded rows, each key's version and the
     *  raw items. */
    private class RemoteList(
        val rows: ByteArray,
        val versions: Map<String, Int>,
        val items: List<ZoteroClient.ItemResponse> = emptyList(),
    )

    /** The push leg's collected failures, shared by create/update/delete and the
     *  `sortIndex` repair. It does NOT touch [Refusals]: a refusal is memory across syncs,
     *  this is damage within one. */
    private class PushFailures {
        val messages = mutableListOf<String>()
        var permanent = 0
        var line = 0
        var lineOffline = false
        var firstStatus: Analytics.SyncFailureStatus? = null
        var firstRejection: Throwable? = null

        /** Collects one failed push op under [label], counting permanent rejections and
         *  the connection-related share ([line]). */
        fun record(label: String, e: Throwable) {
            // The status is taken from the first failure only, matching firstPushError.
            if (messages.isEmpty()) firstStatus = Analytics.SyncFailureStatus.of(e)
            messages += "$label: ${e.message ?: e.javaClass.simpleName}"
            DiagnosticLog.recordFailure("annotations", "$label failed", e.javaClass.simpleName)
            if (e.isPermanentZoteroFailure()) {
                // Not transient: counted apart from the line share.
                permanent++
                if (firstRejection == null) firstRejection = e
                return
            }
            val kind = SyncFailureKind.of(e)
            // Failures classed OTHER count in messages but in neither the permanent nor the line
            // share.
            if (kind == SyncFailureKind.OTHER) return
            // lineOffline reflects only the first connection failure, e.g. offline then timeout
            // leaves it true.
            if (line == 0) lineOffline = kind == SyncFailureKind.OFFLINE
            line++
        }
    }

    data class Outcome(val doc: ByteArray, val report: Report)

    /**
     * Counts and first failures of one sync, for the host and the logs.
     *
     * @property pullDistrusted the merge distrusted the pull, so the deletes it implied were held.
     * @property pushFailures every failed push op, whatever its kind.
     * @property permanentPushFailures the part of [pushFailures] that retrying will not fix.
     */
    data class Report(
        val pulled: Int,
        val created: Int,
        val updated: Int,
        val deleted: Int,
        val conflicts: Int,
        val pushFailures: Int,
        val pullDistrusted: Boolean,
        val permanentPushFailures: Int = 0,
        /** What made the FIRST failed push fail. */
        val firstPushError: String? = null,
        /** The first permanent push failure, or null when there was none. */
        val firstRejection: Throwable? = null,
        /** Remote annotations whose `sortIndex` this sync rewrote (see [ZoteroSortIndex]). */
        val sortIndexesRepaired: Int = 0,
        /** Connection-related share of [pushFailures]. */
        val linePushFailures: Int = 0,
        /** True when the first of those connection failures was classed offline. */
        val lineOffline: Boolean = false,
        /** Status of the first failed push (null when none). */
        val firstPushStatus: Analytics.SyncFailureStatus? = null,
        /** Rows held back by the refusal ledger (see [Refusals]). */
        val heldRefusals: Int = 0,
        /** Set when Zotero refused this library's writes and rows were held; null otherwise. */
        val heldRefusal: ZoteroRefusal? = null,
    ) {
        /** One line for the logs — never shown to a user. */
        val debugLine: String
            get() {
                val s = StringBuilder(
                    "pull $pulled · push +$created/~$updated/-$deleted · conflict $conflicts",
                )
                if (sortIndexesRepaired > 0) s.append(" · sortIndex $sortIndexesRepaired")
                if (pushFailures > 0) s.append(" · fail $pushFailures")
                // Names what was PERMANENT — the part that retries can never fix.
                if (permanentPushFailures > 0) s.append(" (rejected $permanentPushFailures)")
                // Held writes are reported apart from failures.
                if (heldRefusals > 0) s.append(" · held $heldRefusals")
                if (pullDistrusted) s.append(" · pull distrusted (deletes held)")
                return s.toString()
            }
    }

    /** The refusal ledger for one sync: writes Zotero permanently refused are remembered by
     *  row id and the print they carried, and held instead of re-sent while the print is
     *  unchanged. The ledger is loaded at construction and written by [save].
     *
     *  @param retryRefused forget the stored pins and the closed-library flag for this pass,
     *  so every write is sent again. */
    private inner class Refusals(retryRefused: Boolean) {
        /**
         * A key that cannot be read gives a null stamp; the loaded ledger then applies only if it
         * was also stored with a null stamp.
         */
        private val stamp = runCatching { RefusedWrites.stampOf(client.apiKey()) }.getOrNull()
        // Pins recorded under another API key do not apply.
        private val stored: RefusedWrites =
            refusedStore?.load(attachmentKey)?.takeIf { it.keyStamp == stamp } ?: RefusedWrites()
        /**
         * With retryRefused the pass starts from an empty ledger, but `stored` is still kept so an
         * interrupted pass does not lose the old pins.
         */
        private val before: RefusedWrites = if (retryRefused) RefusedWrites() else stored
        private val after = LinkedHashMap<String, String>()
        val heldRows = LinkedHashSet<String>()
        /** Whether Zotero has refused this library's writes as a whole; starts at the
         *  loaded value. */
        var closed: Boolean = before.libraryClosed
            private set

        /** True when this write is a refused survivor and must NOT be sent. */
        fun holds(id: String, print: String, row: String?): Boolean {
            // A pin holds only while the print is byte-equal: any change to the stamped body
            // yields a new fingerprint, so an edited row is sent again. Once the library is closed
            // every write is held, pinned or not.
            val held = closed || before.writes[id] == print
            if (held) {
                // A pin that is still held is kept by the save.
                if (before.writes[id] == print) after[id] = print
                if (row != null) heldRows += row
            }
            return held
        }

        /** Remembers a refusal by its [print] — PERMANENT failures only. A transient one
         *  under the same print says nothing about whether the write would be accepted. */
        fun note(id: String, print: String, e: Throwable) {
            // Transient failures never pin, so a timeout or offline error leaves the write to be
            // retried on the next sync.
            if (!e.isPermanentZoteroFailure()) return
            after[id] = print
            // A forbidden key refuses every write, not just this one: hold the rest.
            if (e is ZoteroForbiddenException || (e as? ZoteroApiException)?.code == 403) {
                closed = true
            }
        }

        fun save(complete: Boolean) {
            val store = refusedStore ?: return
            // Only a COMPLETE pass replaces the ledger: a pass that died before reaching
            // every key has not compared them against this run, and overwriting would
            // forget pins it never got to consider.
            val next = if (complete) {
                // A complete pass drops pins that were not confirmed this run: a write that
                // succeeded, or was never planned, is forgotten.
                RefusedWrites(after, libraryClosed = closed, keyStamp = stamp)
            } else {
                // An interrupted pass keeps every stored pin and adds the new ones; the closed
                // flag can only be set here, never cleared.
                RefusedWrites(
                    stored.writes + after,
                    libraryClosed = stored.libraryClosed || closed,
                    keyStamp = stamp,
                )
            }
            // An empty ledger is stored as a fresh one.
            store.save(attachmentKey, if (next.isEmpty) RefusedWrites() else next)
        }
    }

    /**
     * One full sync pass over [docBytes]; the refusal ledger is saved whichever way it ends.
     *
     * @param retryRefused lift the refusal memory for this pass — see [Refusals].
     */
    suspend fun sync(docBytes: ByteArray, retryRefused: Boolean = false): Outcome {
        // Built before the pass so the ledger can be saved on both the success and the failure
        // path.
        val refusals = Refusals(retryRefused)
        return try {
            val outcome = pass(docBytes, refusals)
            // A completed pass is the ledger's word on every key involved.
            refusals.save(complete = true)
            outcome
        } catch (e: Throwable) {
            // The keys NOT reached this run must keep their pins, so the stored ledger is
            // unioned with what this run learned.
            refusals.save(complete = false)
            // Rethrown after saving, CancellationException included, so callers still see
            // cancellation.
            throw e
        }
    }

    private suspend fun pass(docBytes: ByteArray, refusals: Refusals): Outcome {
        var doc = docBytes

        // Deletes first, against the remote list as it stands.
        val rc0 = fetchRemote()
        val pushFailures = PushFailures()
        var deleted = 0
        run {
            val pd = pushDeletes(doc, rc0, pushFailures, refusals)
            doc = pd.first; deleted += pd.second
        }

        // Fetch again, then pull.
        val rc = fetchRemote()

        // Pull.
        val mergeEnv = org.json.JSONObject(String(BradaniaCore.syncMergeRemote(doc, rc.rows), Charsets.UTF_8))
        doc = mergeEnv.getString("doc").toByteArray(Charsets.UTF_8)
        val merged = mergeEnv.optInt("merged")
        val conflicts = mergeEnv.optInt("conflicts")
        val distrusted = mergeEnv.optBoolean("pullDistrusted")

        // Deletes the merged document now plans, against the same fetch.
        run {
            val pd = pushDeletes(doc, rc, pushFailures, refusals)
            doc = pd.first; deleted += pd.second
        }

        // The repair runs before creates, so new annotations are not in `rc` and are never
        // repaired here; they are stamped directly as they are pushed.
        val repaired = repairSortIndexes(rc, pushFailures, refusals)

        // Push. Each body is stamped with its `sortIndex` before it is fingerprinted and sent.
        var created = 0
        var updated = 0
        run {
            val pendingJson = String(BradaniaCore.syncPendingPushes(doc), Charsets.UTF_8)
            val pend = org.json.JSONArray(pendingJson)
            for (i in 0 until pend.length()) {
                val p = pend.getJSONObject(i)
                val localId = p.getString("localId")
                val op = p.getString("op")
                if (op == "create") {
                    val rowId = RefusedWrites.createId(localId)
                    // "-" is the print used when the body could not be built; a permanent failure
                    // at that stage is pinned under it.
                    var print = "-"
                    try {
                        val body = BradaniaCore.syncCreateBody(doc, wire(org.json.JSONObject().put("localId", localId).put("documentId", attachmentKey)))
                        val createReq = org.json.JSONObject(String(body, Charsets.UTF_8))
                        val create = ZoteroSortIndex.stamp(createReq, pageHeights)
                        print = RefusedWrites.fingerprint(create)
                        // Held rows are counted in heldRefusals, not in failures or created.
                        if (refusals.holds(rowId, print, localId)) continue
                        // Only the first returned key is used, since exactly one body is sent.
                        val key = client.createItems(listOf(create), groupId).firstOrNull()
                            ?: throw ZoteroDecodingException("Zotero returned no key for the annotation")
                        // The saved item supplies the modification date recorded on the row.
                        val item = client.fetchItem(key, groupId)
                        doc = markSynced(doc, localId, key, item.dateModified)
                        created += 1
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        pushFailures.record("create", e)
                        refusals.note(rowId, print, e)
                    }
                } else if (op == "update") {
                    // The remote key is taken from `remoteKey`, then `mendeleyId`; a row with
                    // neither is skipped silently, with no failure recorded.
                    val key = p.optString("remoteKey").takeIf { it.isNotEmpty() }
                        ?: p.optString("mendeleyId").takeIf { it.isNotEmpty() }
                        ?: continue
                    val rowId = RefusedWrites.updateId(localId)
                    var print = "-"
                    try {
                        val body = BradaniaCore.syncUpdateBody(doc, wire(org.json.JSONObject().put("localId", localId)))
                        val updateReq = org.json.JSONObject(String(body, Charsets.UTF_8))
                        val update = ZoteroSortIndex.stamp(updateReq, pageHeights)
                        print = RefusedWrites.fingerprint(update)
                        if (refusals.holds(rowId, print, localId)) continue
                        // Version-guarded PATCH, retried once on a version conflict.
                        val version = rc.versions[key]
                        val item = patchRetrying(key, update, version)
                        doc = markSynced(doc, localId, key, item.dateModified)
                        updated += 1
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        pushFailures.record("update", e)
                        refusals.note(rowId, print, e)
                    }
                }
            }
        }

        DiagnosticLog.record(
            "annotations",
            "$attachmentKey pull $merged · push +$created/~$updated/-$deleted · " +
                "conflict $conflicts · fail ${pushFailures.messages.size}",
        )
        val report = Report(merged, created, updated, deleted, conflicts,
                            pushFailures.messages.size, distrusted, pushFailures.permanent,
                            pushFailures.messages.firstOrNull(), pushFailures.firstRejection,
                            sortIndexesRepaired = repaired,
                            linePushFailures = pushFailures.line,
                            lineOffline = pushFailures.lineOffline,
                            firstPushStatus = pushFailures.firstStatus,
                            heldRefusals = refusals.heldRows.size,
                            heldRefusal = if (refusals.closed && refusals.heldRows.isNotEmpty())
                                ZoteroRefusal.FORBIDDEN else null)
        return Outcome(doc, report)
    }

    /**
     * The fetch-and-merge core, with NO pushes and NO repair:
     * `fetchRemote` → `zoteroAnnotationsDecode` → `syncMergeRemote`.
     */
    suspend fun fetchOnly(docBytes: ByteArray): Outcome {
        val rc = fetchRemote()
        val mergeEnvJson = String(BradaniaCore.syncMergeRemote(docBytes, rc.rows), Charsets.UTF_8)
        val mergeEnv = org.json.JSONObject(mergeEnvJson)
        val doc = mergeEnv.getString("doc").toByteArray(Charsets.UTF_8)
        // Push counts are zero and pullDistrusted is passed through; no refusal ledger is touched.
        return Outcome(doc, Report(mergeEnv.optInt("merged"), 0, 0, 0, mergeEnv.optInt("conflicts"), 0, mergeEnv.optBoolean("pullDistrusted")))
    }

    private suspend fun fetchRemote(): RemoteList {
        val items = client.childItems(attachmentKey, "annotation", groupId)
        val rows = org.json.JSONArray()
        val versions = HashMap<String, Int>()
        for (it in items) {
            versions[it.key] = it.version
            rows.put(org.json.JSONObject().put("key", it.key).put("version", it.version).put("data", it.data))
        }
        val json = rows.toString()
        val decoded = BradaniaCore.zoteroAnnotationsDecode(json.toByteArray(Charsets.UTF_8))
        return RemoteList(decoded, versions, items)
    }

    /** Repairs the remote annotations' `sortIndex` fields through [repair]; returns how many
     *  were rewritten. */
    private suspend fun repairSortIndexes(
        rc: RemoteList,
        failures: PushFailures,
        refusals: Refusals,
    ): Int {
        val versions = rc.items.associate { it.key to it.version.toString() }
        // Items whose repair was refused at this version are skipped.
        val items = rc.items
            .filterNot { refusals.holds(RefusedWrites.sortIndexId(it.key), it.version.toString(), null) }
            .map { SortIndexRepair.Item(it.key, it.version, it.data) }
        val repaired = repair.run(items) { key, e ->
            // One item's failure is recorded and remembered; the pass goes on.
            failures.record("sortIndex $key", e)
            // "-" when the key is not in this fetch; such a pin can never match a version string.
            refusals.note(RefusedWrites.sortIndexId(key), versions[key] ?: "-", e)
        }
        if (repaired > 0) DiagnosticLog.record("annotations", "$attachmentKey sortIndex repaired $repaired")
        return repaired
    }

    /**
     * Pushes the delete plan of the document against [rc]. A row with no remote ids is marked
     * pushed right away. Otherwise the first remote id is adopted, every remote key is deleted
     * and suppressed, and the row is marked pushed only when no key was held or failed.
     * Returns the document and the number of rows marked pushed.
     */
    private suspend fun pushDeletes(
        docBytes: ByteArray,
        rc: RemoteList,
        failures: PushFailures,
        refusals: Refusals,
    ): Pair<ByteArray, Int> {
        var doc = docBytes
        var deleted = 0
        val planJson = String(BradaniaCore.syncPlanDeletes(doc, rc.rows), Charsets.UTF_8)
        val plans = org.json.JSONArray(planJson)
        for (i in 0 until plans.length()) {
            val t = plans.getJSONObject(i)
            val localId = t.getString("localId")
            val remoteIds = t.getJSONArray("remoteIds")

            if (remoteIds.length() == 0) {
                doc = apply(doc, org.json.JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deleted += 1
                continue
            }
            // The adoption is recorded before any network delete.
            var allHeld = true
            // The first remote id is adopted before any delete, so the row keeps a remote link
            // even if every delete then fails.
            doc = apply(doc, org.json.JSONObject().put("op", "adoptRemoteID").put("localId", localId).put("remoteId", remoteIds.getString(0)))
            // Every remote key is tried, even after one fails.
            for (j in 0 until remoteIds.length()) {
                val rk = remoteIds.getString(j)
                val rowId = RefusedWrites.deleteId(rk)
                // A held delete blocks markDeletePushed, so the row stays planned and comes back
                // next sync.
                if (refusals.holds(rowId, "-", localId)) { allHeld = false; continue }
                try {
                    // A missing version lets deleteRetrying fetch it; a 404 anywhere counts as
                    // deleted.
                    deleteRetrying(rk, rc.versions[rk])
                    doc = apply(doc, org.json.JSONObject().put("op", "suppressRemoteID").put("remoteId", rk))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures.record("delete $rk", e)
                    refusals.note(rowId, "-", e)
                    allHeld = false
                }
            }
            // A row with three remote keys is marked pushed only if all three deletes succeed; one
            // failure leaves it for the next pass.
            if (allHeld) {
                doc = apply(doc, org.json.JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deleted += 1
            }
        }
        return Pair(doc, deleted)
    }

    /** Deletes an annotation; a conflict on the captured version means it was edited elsewhere, so
     *  we fetch the current version once and retry, and a 404 means it is already gone. */
    private suspend fun deleteRetrying(key: String, version: Int?) {
        // An item already gone before the delete counts as success.
        val ver = version ?: try { client.fetchItem(key, groupId).version } catch (_: ZoteroNotFoundException) { return }
        try {
            client.deleteItem(key, ver, groupId)
        } catch (_: ZoteroNotFoundException) {
            return
        } catch (_: ZoteroConflictException) {
            val current = try { client.fetchItem(key, groupId) } catch (_: ZoteroNotFoundException) { return }
            // The retry is a single attempt; a second conflict or any other error propagates to
            // the caller.
            client.deleteItem(key, current.version, groupId)
        }
    }

    /** Patches at the known version and returns the saved item. On a version conflict it
     *  retries once, at the version the conflict reports or, failing that, a fresh fetch. */
    private suspend fun patchRetrying(
        key: String,
        patch: org.json.JSONObject,
        version: Int?,
    ): ZoteroClient.ItemResponse {
        // With a null version the item is fetched first; a 404 there propagates as a failure.
        var ver = version ?: client.fetchItem(key, groupId).version
        var attempt = 0
        while (true) {
            try {
                client.patchItem(key, patch, ver, groupId)
                // The item is fetched after a successful patch to supply its saved dateModified.
                return client.fetchItem(key, groupId)
            } catch (conflict: ZoteroConflictException) {
                // At most two PATCH attempts: the first, then one at the reported or refetched
                // version.
                if (attempt >= 1) throw conflict
                attempt += 1
                ver = conflict.currentVersion ?: client.fetchItem(key, groupId).version
            }
        }
    }

    private fun markSynced(doc: ByteArray, localId: String, key: String, lastModified: String?): ByteArray {
        // An empty or missing modification date falls back to the local current time.
        val lm = lastModified?.takeIf { it.isNotEmpty() } ?: nowIso()
        return apply(doc, org.json.JSONObject().put("op", "markSynced").put("localId", localId).put("remoteId", key).put("lastModified", lm))
    }

    private fun apply(doc: ByteArray, op: org.json.JSONObject): ByteArray {
        val out = String(BradaniaCore.syncApply(doc, wire(op)), Charsets.UTF_8)
        val env = org.json.JSONObject(out)
        // Only the `doc` field of the core's reply is kept; a reply without it throws.
        return env.getString("doc").toByteArray(Charsets.UTF_8)
    }

    private fun wire(op: org.json.JSONObject): ByteArray = op.toString().toByteArray(Charsets.UTF_8)

}
