package com.bradania.zotero.annotations

import android.content.Context

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.sync.SyncFailureStatus
import com.bradania.mendeley.util.nowIso
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroForbiddenException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.isPermanentZoteroFailure

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Two-way sync of one paper's annotations with Zotero. The merge, planning
 * and apply decisions are made in core (`zotero*` / `sync*` functions); this
 * class fetches the remote listing, pushes what core plans, and feeds every
 * result back into the document.
 */
public class AnnotationSyncEngine(
    private val client: ZoteroClient,
    private val attachmentKey: String,
    private val groupId: String?,
    /** Page heights used to stamp `sortIndex` values. */
    private val pageHeights: ZoteroSortIndex.PageHeights = ZoteroSortIndex.PageHeights.NONE,
    /** Where refused writes are remembered across runs; null keeps no memory. */
    private val refusedStore: RefusedWrites.Store? = null,
) {
    /** What one sync pass did. */
    public data class Report(
        val pulled: Int,
        val created: Int,
        val updated: Int,
        val deleted: Int,
        val conflicts: Int,
        /** Total change pushes that failed, retryable or not. */
        val pushFailures: Int,
        /** True when the pull was distrusted and delete pushes were held. */
        val pullDistrusted: Boolean,
        /** Of [pushFailures], how many Zotero refused permanently. */
        val permanentPushFailures: Int = 0,
        /** First push failure message, for the log. */
        val firstPushError: String? = null,
        /** The error behind the first permanently refused push. */
        val firstRejection: Throwable? = null,
        /** `sortIndex` values re-derived and re-pushed. */
        val sortIndexesRepaired: Int = 0,
        /** Push failures of a known kind other than [SyncFailureKind.OTHER] that were not permanent refusals. */
        val linePushFailures: Int = 0,
        /** Whether the first of [linePushFailures] was an offline failure. */
        val lineOffline: Boolean = false,
        /** The [SyncFailureStatus] of the first push failure. */
        val firstPushStatus: SyncFailureStatus? = null,
        /** Rows held back this pass instead of pushed. */
        val heldRefusals: Int = 0,
        /** Set when the library is refused and rows were held back. */
        val heldRefusal: ZoteroRefusal? = null,
    ) {
        /** Of [pushFailures], how many were not permanent refusals. */
        val transientFailures: Int get() = maxOf(0, pushFailures - permanentPushFailures)

        /** Writes refused this pass plus writes held from an earlier refusal. */
        val refusedWrites: Int get() = permanentPushFailures + heldRefusals

        /** Everything not written to Zotero at the end of this run. */
        val unsentWrites: Int get() = pushFailures + heldRefusals

        /** One-line summary for the debug log. */
        val debugLine: String
            get() {
                // Counts appear in a fixed order. Optional parts are added only when non-zero, so
                // a quiet pass stays short.
                val sb = StringBuilder()
                sb.append("pull ").append(pulled)
                    .append(" · push +").append(created)
                    .append("/~").append(updated)
                    .append("/-").append(deleted)
                    .append(" · conflict ").append(conflicts)
                if (sortIndexesRepaired > 0) sb.append(" · sortIndex ").append(sortIndexesRepaired)
                if (pushFailures > 0) {
                    sb.append(" · fail ").append(pushFailures)
                }
                if (permanentPushFailures > 0) {
                    sb.append(" (rejected ").append(permanentPushFailures).append(")")
                }
                if (heldRefusals > 0) sb.append(" · held ").append(heldRefusals)
                if (pullDistrusted) sb.append(" · pull distrusted (deletes held)")
                return sb.toString()
            }
    }

    /**
     * ByteArray is compared by reference in a data class. Two Outcomes with equal bytes are not
     * equal.
     */
    public data class Outcome(val doc: ByteArray, val report: Report)

    /** Normalized remote list: decoded rows + key->version + typed items. */
    private class RemoteList(
        val rows: ByteArray,
        val versions: Map<String, Int>,
        val items: List<ZoteroClient.ItemResponse> = emptyList(),
        /** Whether the nearer Zotero answered this read; core takes it into account when merging. */
        val answeredByNearer: Boolean = false,
    )

    /** Merge [remote] into [doc] through core and return core's result envelope. */
    private fun merge(doc: ByteArray, remote: RemoteList): JSONObject {
        val out = JSONObject(
            String(
                BradaniaCore.syncMergeRemote(doc, remote.rows, remote.answeredByNearer),
                Charsets.UTF_8,
            ),
        )
        /**
         * Logged only. The merge result is used unchanged either way.
         */
        if (out.optBoolean("pullFromPairedPCHeld")) {
            DiagnosticLog.record(
                "annotations",
                "$attachmentKey pull not taken for deletions: the nearer Zotero answered it",
            )
        }
        return out
    }

    /**
     * One sync pass. Individual push failures are counted in the [Report];
     * any other failure propagates to the caller.
     *
     * Refused writes are saved either way: in full when the pass completes,
     * merged with the stored ones when it fails.
     */
    public suspend fun sync(docBytes: ByteArray, retryRefused: Boolean = false): Outcome {
        // Each call builds a fresh Refusals, which loads the store once and saves once at the end.
        val refusals = Refusals(retryRefused = retryRefused)
        try {
            val outcome = pass(docBytes, refusals)
            // Saved only after pass returns, so the store reflects the whole pass.
            refusals.save(complete = true)
            return outcome
        } catch (t: Throwable) {
            // Save even on failure, so refusals learned before the error are not lost. The error
            // is then rethrown unchanged.
            refusals.save(complete = false)
            throw t
        }
    }

    /** Failures collected across one pass. */
    private class PushFailures {
        val messages = mutableListOf<String>()
        var permanent = 0
        var line = 0
        var lineOffline = false
        var firstStatus: SyncFailureStatus? = null

        /** Error behind the first permanent refusal. */
        var firstRejection: Throwable? = null

        fun record(label: String, e: Throwable) {
            // firstStatus comes from the first failure of any kind, permanent or not, so it pairs
            // with firstPushError.
            if (messages.isEmpty()) firstStatus = SyncFailureStatus.of(e)
            val msg = e.message ?: e.javaClass.simpleName
            messages.add("$label: $msg")
            DiagnosticLog.recordFailure("annotations", "$label failed", e.javaClass.simpleName)
            // Permanent refusals are counted only as permanent, never as line failures. So
            // linePushFailures plus permanentPushFailures can be less than pushFailures.
            if (e.isPermanentZoteroFailure) {
                permanent++
                if (firstRejection == null) firstRejection = e
                return
            }
            val kind = SyncFailureKind.of(e)
            if (kind == SyncFailureKind.OTHER) {
                return
            }
            // lineOffline follows only the first line failure. Later offline failures do not
            // change it.
            if (line == 0) lineOffline = kind == SyncFailureKind.OFFLINE
            line++
        }
    }

    /**
     * The pass's view of refused writes: what is held from before, what is new,
     * and whether the whole library is refused.
     */
    private inner class Refusals(retryRefused: Boolean) {
        /** Stamp of the current API key; null when it cannot be computed. */
        private val stamp: String? = runCatching { RefusedWrites.stampOf(client.apiKey()) }.getOrNull()

        /** This paper's stored refusals, only when they were stored under the current stamp. */
        private val stored =
            refusedStore?.load(attachmentKey)?.takeIf { it.keyStamp == stamp } ?: RefusedWrites()

        /** What this pass holds; empty when refused writes are to be retried. */
        private val before =
            if (retryRefused) RefusedWrites() else stored

        /**
         * Insertion-ordered, so saved refusals keep the order in which they were met.
         */
        private val after = LinkedHashMap<String, String>()

        /** Whether the whole library is refused, from before or within this pass. */
        var closed = before.libraryClosed
            private set

        /** Local annotations held instead of pushed this pass. */
        val heldRows = LinkedHashSet<String>()

        /**
         * Whether [write] must be held back. A write held from before stays
         * remembered, and the held [row] is counted.
         */
        fun holds(write: RefusedWrites.Write, row: String?): Boolean {
            // A write is held when the whole library is closed, or when this exact write (same id
            // and same print) was refused before. If the body changed since the refusal, the print
            // differs and the write is sent again.
            val held = closed || before.writes[write.id] == write.print
            if (held) {
                // Only writes held by a stored refusal are carried into the next store. Rows held
                // only because the library is closed are counted in heldRows but are not
                // remembered one by one.
                if (before.writes[write.id] == write.print) after[write.id] = write.print
                // Sort-index writes pass a null row, so they are held without adding to heldRows
                // or Report.heldRefusals.
                if (row != null) heldRows.add(row)
            }
            return held
        }

        /**
         * Remember [write] when Zotero refused it permanently. A 403 closes the
         * library for the rest of the pass.
         */
        fun note(write: RefusedWrites.Write, e: Throwable) {
            // Retryable failures are never remembered. Only permanent refusals keep a write held
            // on later runs.
            if (!e.isPermanentZoteroFailure) return
            after[write.id] = write.print
            // A 403, typed or as a raw API code, closes the library. Every later write in this
            // pass is then held by holds().
            if (e is ZoteroForbiddenException || (e as? ZoteroApiException)?.code == 403) closed = true
        }

        /**
         * Record what this pass settled. A pass that failed keeps the stored
         * refusals alongside the new ones.
         */
        fun save(complete: Boolean) {
            val store = refusedStore ?: return
            val next =
                if (complete) {
                    // A completed pass replaces the store with exactly what it saw. A stored
                    // refusal that was not re-held or re-refused is dropped. With retryRefused,
                    // before is empty, so all earlier refusals are cleared unless Zotero refuses
                    // them again.
                    RefusedWrites(writes = after, libraryClosed = closed, keyStamp = stamp)
                } else {
                    RefusedWrites(
                        writes = stored.writes + after,
                        libraryClosed = stored.libraryClosed || closed,
                        keyStamp = stamp,
                    )
                }
            // An empty result is saved as a fresh RefusedWrites, so no stale key stamp or closed
            // flag survives with no writes.
            store.save(attachmentKey, if (next.isEmpty()) RefusedWrites() else next)
        }
    }

    private suspend fun pass(docBytes: ByteArray, refusals: Refusals): Outcome {
        var doc = docBytes
        var totalDeleted = 0
        val failures = PushFailures()

        // Push the deletions planned against the first listing.
        var remote = fetchRemote()
        // Deletes planned against the first listing go out before any merge. The second fetch then
        // no longer lists the deleted items, so the merge cannot pull them back into the document
        // as remote rows.
        val (purged, firstBatch) = pushDeletes(doc, remote, failures, refusals)
        doc = purged
        totalDeleted += firstBatch

        // Re-fetch and merge the remote listing into the document.
        remote = fetchRemote()
        // Merge against the fresh listing, not the first one: versions and rows must reflect what
        // the delete pushes left on Zotero.
        val merge = merge(doc, remote)
        doc = merge.getString("doc").toByteArray(Charsets.UTF_8)
        val pulled = merge.optInt("merged")
        val conflicts = merge.optInt("conflicts")
        val pullDistrusted = merge.optBoolean("pullDistrusted")

        // Push deletions again against the merged document.
        val (afterDeletes, deletedCount) = pushDeletes(doc, remote, failures, refusals)
        // A second delete round covers deletions the merge itself planned. Both rounds add to one
        // total.
        doc = afterDeletes
        totalDeleted += deletedCount

        // Repair remote sort indexes; failed writes are counted, not thrown.
        val repaired = repairSortIndexes(remote, failures, refusals)

        // Push pending creates/updates.
        var created = 0
        var updated = 0
        val pending = JSONArray(String(BradaniaCore.syncPendingPushes(doc), Charsets.UTF_8))
        for (i in 0 until pending.length()) {
            val it = pending.getJSONObject(i)
            val localId = it.getString("localId")
            when (it.getString("op")) {
                "create" -> {
                    var write = RefusedWrites.createWrite(localId)
                    try {
                        val bodyBytes = BradaniaCore.syncCreateBody(
                            doc,
                            wire(JSONObject().put("localId", localId).put("documentId", attachmentKey)),
                        )
                        // Core builds the body; the sort index is stamped before sending.
                        val body = ZoteroSortIndex.stamp(
                            JSONObject(String(bodyBytes, Charsets.UTF_8)),
                            this.pageHeights,
                        )
                        write = write.sending(body)
                        // The hold check runs after the body is built and stamped, because the
                        // write's print comes from that body.
                        if (refusals.holds(write, localId)) continue
                        // One body is sent per create call, so the first returned key belongs to
                        // this annotation.
                        val keys = client.createItems(listOf(body), groupId)
                        val zKey = keys.firstOrNull()
                            ?: throw ZoteroDecodingException("Zotero returned no key for the annotation")
                        // Fetch the created item so markSynced gets its dateModified.
                        val created1 = client.fetchItem(zKey, groupId)
                        // doc is reassigned after every success, so later ops build on earlier
                        // marks. A failure leaves doc as it was for that row, and the row stays
                        // pending.
                        doc = markSynced(doc, localId, zKey, created1.dateModified)
                        created++
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failures.record("create", e)
                        refusals.note(write, e)
                    }
                }
                "update" -> {
                    // The remote key, falling back to `mendeleyId`; rows with neither are skipped.
                    val zKey = it.optString("remoteKey").ifEmpty { it.optString("mendeleyId") }
                    // A row with no remote key and no mendeleyId cannot be patched. It is skipped
                    // without counting as a failure and stays pending.
                    if (zKey.isEmpty()) continue
                    var write = RefusedWrites.updateWrite(localId)
                    try {
                        val overlayOp = JSONObject().put("localId", localId)
                        // Pass Zotero's current text from this pass's listing to core.
                        val remoteItem = remote.items.firstOrNull { rem -> rem.key == zKey }
                        val remoteData = remoteItem?.data
                        if (remoteData != null) {
                            // A listed item without annotationText sends an empty string. An item
                            // missing from this listing sends no remoteText at all.
                            overlayOp.put(
                                "remoteText",
                                if (remoteData.has("annotationText")) remoteData.optString("annotationText") else "",
                            )
                        }
                        // Stamp the sort index on the patch core built.
                        val patched = ZoteroSortIndex.stamp(
                            JSONObject(
                                String(
                                    BradaniaCore.syncUpdateBody(doc, wire(overlayOp)),
                                    Charsets.UTF_8,
                                ),
                            ),
                            this.pageHeights,
                        )
                        write = write.sending(patched)
                        if (refusals.holds(write, localId)) continue
                        // The version comes from this pass's listing. When the key was not listed,
                        // patchRetrying fetches it first.
                        val zVersion = remote.versions[zKey]
                        val patched1 = patchRetrying(
                            key = zKey,
                            patch = patched,
                            knownVersion = zVersion,
                        )
                        // The item read back after the patch supplies dateModified. It falls back
                        // to the current time when absent.
                        doc = markSynced(doc, localId, zKey, patched1.dateModified)
                        updated++
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failures.record("update", e)
                        refusals.note(write, e)
                    }
                }
                // Deletions are handled by pushDeletes above.
            }
        }

        DiagnosticLog.record(
            "annotations",
            "$attachmentKey pull $pulled · push +$created/~$updated/-$totalDeleted" +
                " · conflict $conflicts · fail ${failures.messages.size}",
        )
        // FORBIDDEN is reported only when the library is closed and at least one row was actually
        // held. A closed library with nothing held reports null.
        val need =
            if (refusals.closed && refusals.heldRows.isNotEmpty()) {
                // The library is refused and rows were held back this pass.
                ZoteroRefusal.FORBIDDEN
            } else {
                null
            }
        val report = Report(
            pulled = pulled,
            created = created,
            updated = updated,
            deleted = totalDeleted,
            conflicts = conflicts,
            pushFailures = failures.messages.size,
            pullDistrusted = pullDistrusted,
            permanentPushFailures = failures.permanent,
            firstPushError = failures.messages.firstOrNull(),
            firstRejection = failures.firstRejection,
            sortIndexesRepaired = repaired,
            linePushFailures = failures.line,
            lineOffline = failures.lineOffline,
            firstPushStatus = failures.firstStatus,
            heldRefusals = refusals.heldRows.size,
            heldRefusal = need,
        )
        return Outcome(doc, report)
    }

    /** Pull-only pass: merges the remote listing into [docBytes] and pushes nothing. */
    public suspend fun fetchOnly(docBytes: ByteArray): Outcome {
        // Without a push, no refusals are loaded or saved and the store is left untouched.
        val remote = fetchRemote()
        val merge = merge(docBytes, remote)
        val doc = merge.getString("doc").toByteArray(Charsets.UTF_8)
        val report =
            Report(
                pulled = merge.optInt("merged"),
                created = 0,
                updated = 0,
                deleted = 0,
                conflicts = merge.optInt("conflicts"),
                pushFailures = 0,
                pullDistrusted = merge.optBoolean("pullDistrusted"),
            )
        return Outcome(doc, report)
    }

    /** Fetches the annotation children and decodes them through core. */
    private suspend fun fetchRemote(): RemoteList {
        // Only children of type annotation are listed. The raw listing is re-encoded as key,
        // version and data rows, which is the form core decodes.
        val listing = client.childListing(attachmentKey, "annotation", groupId)
        val items = listing.items
        val raw = JSONArray()
        val versions = HashMap<String, Int>()
        for (item in items) {
            // The last listed row wins if a key repeats.
            versions[item.key] = item.version
            raw.put(
                JSONObject()
                    .put("key", item.key)
                    .put("version", item.version)
                    .put("data", item.data),
            )
        }
        val rows = raw.toString().toByteArray(Charsets.UTF_8)
        return RemoteList(BradaniaCore.zoteroAnnotationsDecode(rows), versions, items, listing.answeredByNearer)
    }

    /**
     * Re-derive and re-push the remote annotations' `sortIndex` values,
     * skipping writes that are held. A failed write is counted in the
     * [Report] and noted as a refusal when permanent; it does not fail the sync.
     */
    private suspend fun repairSortIndexes(remote: RemoteList, failures: PushFailures, refusals: Refusals): Int {
        // Versions are kept by key, so a refusal noted from a failure callback carries the version
        // the write was built for.
        val versions = remote.items.associate { it.key to it.version }
        val items =
            remote.items
                .filterNot { refusals.holds(RefusedWrites.sortIndexWrite(it.key, it.version), null) }
                .map { item -> SortIndexRepair.Item(item.key, item.version, item.data) }
        val repaired =
            repair.run(items) { key, e ->
                failures.record("sortIndex $key", e)
                refusals.note(RefusedWrites.sortIndexWrite(key, versions[key]), e)
            }
        if (repaired > 0) {
            DiagnosticLog.record("annotations", "$attachmentKey sortIndex repaired $repaired")
        }
        return repaired
    }

    /** Writes repaired sort indexes through this engine's client. */
    private val repair = SortIndexRepair(
        pageHeights,
        object : SortIndexRepair.Writer {
            // Writes carry the listed version, so an item that moved since the listing is rejected
            // and reported through the failure callback.
            override suspend fun patch(key: String, index: String, version: Int) {
                client.patchItem(key, JSONObject().put("annotationSortIndex", index), version, groupId)
            }

            override suspend fun reread(key: String): SortIndexRepair.Item? = try {
                val current = client.fetchItem(key, groupId)
                SortIndexRepair.Item(current.key, current.version, current.data)
            } catch (_: ZoteroNotFoundException) {
                null
            }
        },
    )

    /** Push every planned deletion to Zotero; returns the document and the count of deletions completed. */
    private suspend fun pushDeletes(
        docBytes: ByteArray,
        remote: RemoteList,
        failures: PushFailures,
        refusals: Refusals,
    ): Pair<ByteArray, Int> {
        var doc = docBytes
        var deletedCount = 0
        val planned = JSONArray(String(BradaniaCore.syncPlanDeletes(doc, remote.rows), Charsets.UTF_8))
        for (i in 0 until planned.length()) {
            val it = planned.getJSONObject(i)
            val localId = it.getString("localId")
            val remoteIds = it.getJSONArray("remoteIds")

            // Never-synced deletion: nothing to push, mark it pushed and move on.
            if (remoteIds.length() == 0) {
                // A deletion never synced has nothing remote to remove. It counts as deleted at
                // once.
                doc = apply(doc, JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deletedCount++
                continue
            }

            // Adopt the first remote ID before pushing the deletes.
            doc =
                apply(
                    doc,
                    JSONObject()
                        .put("op", "adoptRemoteID")
                        .put("localId", localId)
                        .put("remoteId", remoteIds.getString(0)),
                )

            // Any held or failed remote delete leaves the local deletion unmarked, so core plans
            // it again next pass.
            var allSucceeded = true
            for (r in 0 until remoteIds.length()) {
                val zKey = remoteIds.getString(r)
                val write = RefusedWrites.deleteWrite(zKey)
                // A held delete does not stop the loop. Other remote IDs of the same annotation
                // are still tried.
                if (refusals.holds(write, localId)) {
                    allSucceeded = false
                    continue
                }
                try {
                    // When a key is missing from the listing, a null version makes deleteRetrying
                    // fetch it.
                    deleteRetrying(zKey, remote.versions[zKey])
                    // Only suppress a remote ID once the server accepted the delete.
                    doc =
                        apply(
                            doc,
                            JSONObject()
                                .put("op", "suppressRemoteID")
                                .put("remoteId", zKey),
                        )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures.record("delete $zKey", e)
                    refusals.note(write, e)
                    allSucceeded = false
                }
            }

            if (allSucceeded) {
                doc = apply(doc, JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deletedCount++
            }
        }
        return Pair(doc, deletedCount)
    }

    /**
     * Delete [key], retrying once on a version conflict. An item that is
     * already gone counts as deleted.
     */
    private suspend fun deleteRetrying(key: String, knownVersion: Int?) {
        // A key that cannot be found before deleting is treated as already deleted.
        val version =
            knownVersion ?: try {
                client.fetchItem(key, groupId).version
            } catch (e: ZoteroNotFoundException) {
                return // already deleted
            }
        try {
            client.deleteItem(key, version, groupId)
        } catch (e: ZoteroConflictException) {
            // version moved under us: re-fetch, retry once
            val current =
                try {
                    client.fetchItem(key, groupId)
                } catch (nf: ZoteroNotFoundException) {
                    return // already deleted
                }
            // The second delete is not caught. A repeat conflict propagates to the caller's
            // per-row catch.
            client.deleteItem(key, current.version, groupId)
        } catch (e: ZoteroNotFoundException) {
            // Already deleted on Zotero: the end state already holds.
            return
        }
    }

    /**
     * Patch [key], retrying once with a fresh version on conflict, and return
     * the item as saved.
     */
    private suspend fun patchRetrying(
        key: String,
        patch: JSONObject,
        knownVersion: Int?,
    ): ZoteroClient.ItemResponse {
        // At most two patch attempts are made: the initial one and one retry after a conflict.
        var version = knownVersion ?: client.fetchItem(key, groupId).version
        var attempt = 0
        while (true) {
            try {
                client.patchItem(key, patch, version, groupId)
                return client.fetchItem(key, groupId)
            } catch (e: ZoteroConflictException) {
                // The conflict's reported current version is used when present, which saves a
                // fetch.
                if (attempt >= 1) throw e
                attempt++
                version = e.currentVersion ?: client.fetchItem(key, groupId).version
            }
        }
    }

    private fun markSynced(
        doc: ByteArray,
        localId: String,
        zKey: String,
        lastModified: String?,
    ): ByteArray {
        // Without a modification time from Zotero, stamp the current time.
        val modified = if (lastModified.isNullOrEmpty()) nowIso() else lastModified
        // Core returns an envelope; apply keeps only its doc field.
        return apply(
            doc,
            JSONObject()
                .put("op", "markSynced")
                .put("localId", localId)
                .put("remoteId", zKey)
                .put("lastModified", modified),
        )
    }

    /**
     * Every local change goes through core's syncApply. The returned envelope must contain "doc"
     * or getString throws.
     */
    private fun apply(doc: ByteArray, op: JSONObject): ByteArray =
        JSONObject(String(BradaniaCore.syncApply(doc, wire(op)), Charsets.UTF_8))
            .getString("doc")
            .toByteArray(Charsets.UTF_8)

    private fun wire(json: JSONObject): ByteArray = json.toString().toByteArray(Charsets.UTF_8)

    public companion object {
        /**
         * The engine for one paper. With a [context], refused writes are
         * remembered in a prefs-backed store for [accountId]; without one,
         * nothing is remembered.
         */
        public fun forPaper(
            client: ZoteroClient,
            attachmentKey: String,
            groupId: String?,
            pageHeights: ZoteroSortIndex.PageHeights,
            context: Context?,
            accountId: String,
        ): AnnotationSyncEngine =
            AnnotationSyncEngine(
                client = client,
                attachmentKey = attachmentKey,
                groupId = groupId,
                pageHeights = pageHeights,
                refusedStore = context?.let { RefusedWrites.PrefsStore(it, accountId) },
            )
    }
}
