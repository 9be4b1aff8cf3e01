package com.bradania.mendeley.annotations

import android.content.Context
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.mendeley.isPermanentMendeleyFailure
import com.bradania.mendeley.sync.SyncFailureKind
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Two-way Mendeley annotation sync: pull remote, merge, push creates/updates/deletes,
 * adopt remote IDs back.
 */
/**
 * Runs one pull/merge/push round trip for a single paper using Mendeley ids.
 * Callers persist the returned bytes.
 */
class AnnotationSyncEngine(
    private val client: MendeleyClient,
    private val documentId: String,
    private val filehash: String,
    private val refusedStore: RefusedWrites.Store? = null,
) {
    data class Report(
        val pulled: Int,
        val created: Int,
        val updated: Int,
        val deleted: Int,
        val conflicts: Int,
        val pushFailures: Int,
        /** Set by the merge when it distrusts the remote snapshot. */
        val pullDistrusted: Boolean,
        /** Of [pushFailures], the non-permanent ones whose kind is not OTHER. */
        val linePushFailures: Int = 0,
        /** Whether the first of those failures was OFFLINE. */
        val lineOffline: Boolean = false,
        /** First push failure seen (any kind). */
        val firstPushError: Throwable? = null,
        /** Of [pushFailures], those the remote refused permanently (recorded in the store). */
        val permanentPushFailures: Int = 0,
        /** Rows skipped because a recorded refusal or a closed library held them. */
        val heldRefusals: Int = 0,
    ) {
        /** Of [pushFailures], those not refused permanently. */
        val transientFailures: Int get() = (pushFailures - permanentPushFailures).coerceAtLeast(0)

        /** Writes the remote refused, this pass or a recorded earlier one. */
        val refusedWrites: Int get() = permanentPushFailures + heldRefusals

        /** Writes not yet delivered. */
        val unsentWrites: Int get() = pushFailures + heldRefusals

        /** One-line pass summary for debug logging (counts only). */
        val debugLine: String
            get() = buildString {
                append("pull $pulled · push +$created/~$updated/-$deleted · conflict $conflicts")
                if (pushFailures > 0) append(" · fail $pushFailures")
                if (permanentPushFailures > 0) append(" (rejected $permanentPushFailures)")
                if (heldRefusals > 0) append(" · held $heldRefusals")
                // Deletes are still sent here; this flag is what the merge reported.
                if (pullDistrusted) append(" · pull distrusted (deletes held)")
            }
    }

    data class Outcome(
        val doc: ByteArray,
        val report: Report,
    )

    private class PushFailures {
        var count = 0
        var permanent = 0
        var line = 0
        var lineOffline = false
        var first: Throwable? = null

        fun record(error: Throwable) {
            count++
            if (first == null) first = error
            // Permanent refusals count toward count and permanent only, never toward line.
            if (error.isPermanentMendeleyFailure()) {
                permanent++
                return
            }
            // Non-permanent failures other than OTHER count as line failures; the first
            // one decides lineOffline. Cancellation is already rethrown by the callers.
            val kind = SyncFailureKind.of(error)
            if (kind == SyncFailureKind.OTHER) return
            // Only the first line failure sets lineOffline; later ones change the count but not
            // the flag.
            if (line == 0) lineOffline = (kind == SyncFailureKind.OFFLINE)
            line++
        }
    }

    /** One pass's view of the refusal store, consulted at the front of every push. */
    private inner class Refusals(retryRefused: Boolean) {
        private val stored = refusedStore?.load(documentId) ?: RefusedWrites()
        /** A logged refusal holds a write only while request bytes match. */
        private val before = if (retryRefused) RefusedWrites() else stored
        private val after = LinkedHashMap<String, String>()
        var closed = before.libraryClosed
            private set
        /** Local ids the refusals held back this pass. */
        val heldRows = LinkedHashSet<String>()

        fun holds(write: RefusedWrites.Write, row: String): Boolean {
            // Held when the library is marked closed or the stored fingerprint for this write id
            // equals the current request bytes; a changed body is sent again. Only matching stored
            // entries carry into the next store, so a closed library alone adds nothing to it.
            val held = closed || before.writes[write.id] == write.print
            if (held) {
                if (before.writes[write.id] == write.print) after[write.id] = write.print
                heldRows.add(row)
            }
            return held
        }

        fun note(write: RefusedWrites.Write, error: Throwable) {
            if (!error.isPermanentMendeleyFailure()) return
            after[write.id] = write.print
            // Any 403 marks the whole library closed, so every later write this pass, and on later
            // passes until a complete pass clears it, is held without a request.
            if ((error as? MendeleyApiException)?.code == 403) closed = true
        }

        fun save(complete: Boolean) {
            val store = refusedStore ?: return
            val next = if (complete) {
                RefusedWrites(after, closed)
            } else {
                // An incomplete pass may not have reached every write, so earlier refusals stay
                // alongside the new ones and a closed flag is never cleared here; a complete pass
                // replaces the store with what it saw.
                RefusedWrites(stored.writes + after, stored.libraryClosed || closed)
            }
            store.save(documentId, if (next.isEmpty()) RefusedWrites() else next)
        }
    }

    suspend fun sync(docBytes: ByteArray, retryRefused: Boolean = false): Outcome {
        val refusals = Refusals(retryRefused)
        return try {
            // Refusals are saved as complete only after the whole pass returns; any thrown error,
            // cancellation included, takes the merging path.
            pass(docBytes, refusals).also { refusals.save(complete = true) }
        } catch (error: Throwable) {
            // A failed pass keeps the stored refusals and adds the ones it proved.
            refusals.save(complete = false)
            // The original error is rethrown after saving, so callers still see the failure and
            // get no Outcome.
            throw error
        }
    }

    private suspend fun pass(docBytes: ByteArray, refusals: Refusals): Outcome {
        var doc = docBytes
        var deleted = 0
        var pushFailures = PushFailures()

        // 1. Push local deletes against the current remote list, before the merge.
        val listForPlan = client.fetchAnnotationsJson(documentId).toByteArray()
        val planned = pushDeletes(doc, listForPlan, pushFailures, refusals)
        doc = planned.first; deleted += planned.second

        // 2. Fetch again and merge the remote list into the doc.
        val all = client.fetchAnnotationsJson(documentId).toByteArray()
        val mergeResult = JSONObject(
            String(BradaniaCore.syncMergeRemote(doc, all)),
        )
        doc = mergeResult.getString("doc").toByteArray()
        val pulled = mergeResult.optInt("merged")
        val conflicts = mergeResult.optInt("conflicts")
        val pullDistrusted = mergeResult.optBoolean("pullDistrusted")

        // 3. Deletes again, against the list the merge used.
        val pushedDeletes = pushDeletes(doc, all, pushFailures, refusals)
        doc = pushedDeletes.first; deleted += pushedDeletes.second

        // 4. Push pending creates and updates.
        var created = 0
        var updated = 0
        val pendingPushes = JSONArray(String(BradaniaCore.syncPendingPushes(doc)))
        for (i in 0 until pendingPushes.length()) {
            val pending = pendingPushes.getJSONObject(i)
            val localId = pending.getString("localId")
            when (pending.getString("op")) {
                "create" -> {
                    var write = RefusedWrites.createWrite(localId)
                    try {
                        val body = BradaniaCore.syncCreateBody(
                            doc,
                            JSONObject()
                                .put("localId", localId)
                                .put("documentId", documentId)
                                .put("filehash", filehash)
                                .toString()
                                .toByteArray(),
                        )
                        write = write.sending(JSONObject(String(body)))
                        // The check runs after the body is built because the fingerprint is taken
                        // from the exact request; a held row counts as neither created nor failed,
                        // only in heldRows.
                        if (refusals.holds(write, localId)) continue
                        val acknowledgement = JSONObject(client.createAnnotation(body))
                        doc = apply(
                            doc,
                            JSONObject()
                                .put("op", "markSynced")
                                .put("localId", localId)
                                .put("remoteId", acknowledgement.getString("id"))
                                .put("lastModified", acknowledgement.optString("last_modified")),
                        )
                        created++
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        pushFailures.record(e)
                        refusals.note(write, e)
                    }
                }
                "update" -> {
                    // An update with no Mendeley id is skipped without a request or a failure
                    // count and stays pending.
                    val remoteId = pending.optString("mendeleyId").takeIf(String::isNotEmpty)
                        ?: continue
                    var write = RefusedWrites.updateWrite(localId)
                    try {
                        val body = BradaniaCore.syncUpdateBody(
                            doc,
                            JSONObject()
                                .put("localId", localId)
                                .toString()
                                .toByteArray(),
                        )
                        write = write.sending(JSONObject(String(body)))
                        if (refusals.holds(write, localId)) continue
                        val acknowledgement = JSONObject(client.updateAnnotation(remoteId, body))
                        doc = apply(
                            doc,
                            JSONObject()
                                .put("op", "markSynced")
                                .put("localId", localId)
                                .put("remoteId", acknowledgement.optString("id").ifEmpty { remoteId })
                                .put("lastModified", acknowledgement.optString("last_modified")),
                        )
                        updated++
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        pushFailures.record(e)
                        refusals.note(write, e)
                    }
                }
            }
        }
        return Outcome(
            doc,
            Report(
                pulled, created, updated, deleted, conflicts, pushFailures.count, pullDistrusted,
                pushFailures.line, pushFailures.lineOffline, pushFailures.first,
                pushFailures.permanent, refusals.heldRows.size,
            ),
        )
    }

    private suspend fun pushDeletes(
        docBytes: ByteArray,
        remoteList: ByteArray,
        failures: PushFailures,
        refusals: Refusals,
    ): Pair<ByteArray, Int> {
        var doc = docBytes
        var deleted = 0
        val deleteTargets = JSONArray(String(BradaniaCore.syncPlanDeletes(doc, remoteList)))
        for (i in 0 until deleteTargets.length()) {
            val target = deleteTargets.getJSONObject(i)
            val localId = target.getString("localId")
            val remoteIds = target.getJSONArray("remoteIds")
            // With no remote copies the delete is marked pushed at once and still counts in
            // deleted.
            if (remoteIds.length() == 0) {
                // No remote IDs: nothing to delete remotely.
                doc = apply(doc, JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deleted++
                continue
            }
            // Adopt the first remote ID for the marker, then delete every remote copy.
            doc = apply(
                doc,
                JSONObject()
                    .put("op", "adoptRemoteID")
                    .put("localId", localId)
                    .put("remoteId", remoteIds.getString(0)),
            )
            var removedAll = true
            for (j in 0 until remoteIds.length()) {
                val mid = remoteIds.getString(j)
                val write = RefusedWrites.deleteWrite(mid)
                // A held copy blocks markDeletePushed, so the local delete stays pending for a
                // later pass.
                if (refusals.holds(write, localId)) {
                    removedAll = false
                    continue
                }
                try {
                    client.deleteAnnotation(mid)
                    // Each removed copy is suppressed at once, so a later failure on another copy
                    // does not let the merge restore this one.
                    doc = apply(
                        doc,
                        JSONObject().put("op", "suppressRemoteID").put("remoteId", mid),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Keep it pending so the next sync retries.
                    removedAll = false
                    failures.record(e)
                    refusals.note(write, e)
                }
            }
            if (removedAll) {
                // The row is marked pushed only when every copy was deleted this pass; one held or
                // failed copy leaves it pending.
                doc = apply(doc, JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deleted++
            }
        }
        return doc to deleted
    }

    private fun apply(doc: ByteArray, op: JSONObject): ByteArray {
        // Each op returns a fresh doc; callers must thread the returned bytes into the next op, or
        // earlier ops are lost.
        val result = JSONObject(String(BradaniaCore.syncApply(doc, op.toString().toByteArray())))
        return result.getString("doc").toByteArray()
    }

    companion object {
        fun forPaper(
            client: MendeleyClient,
            documentId: String,
            filehash: String,
            context: Context?,
            accountId: String,
        ) = AnnotationSyncEngine(
            client,
            documentId,
            filehash,
            context?.let { RefusedWrites.PrefsStore(it, accountId) },
        )
    }
}
