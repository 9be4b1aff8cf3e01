package com.bradania.mendeley.annotations

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncFailureKind
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one annotation sync round: pull, apply to the core, push locals, and reconcile
 * the ids.
 *
 * The pull merge, the create/update request bodies and the delete plan are all computed
 * on the core; this class only drives the loop and the network.
 *
 * Deletes are pushed both before and after the merge.
 */
class AnnotationSyncEngine(
    private val client: MendeleyClient,
    private val documentId: String,
    private val filehash: String,
) {
    data class Outcome(
        val doc: ByteArray,
        val report: Report,
    )

    /**
     * [firstPushError] is the first failure noted during the round's pushes.
     */
    data class Report(
        val pulled: Int,
        val created: Int,
        val updated: Int,
        val deleted: Int,
        val conflicts: Int,
        val pushFailures: Int,
        /**
         * The core did not trust the pulled snapshot; deletes were held back this round.
         */
        val pullDistrusted: Boolean,
        val linePushFailures: Int = 0,
        val lineOffline: Boolean = false,
        val firstPushError: Throwable? = null,
    ) {
        /** One-line diagnostic summary of the report. */
        val debugLine: String
            get() = buildString {
                // Example: pulled 3, created 1, updated 2, deleted 0, conflicts 1 gives "pull 3 ·
                // push +1/~2/-0 · conflict 1".
                append("pull $pulled · push +$created/~$updated/-$deleted · conflict $conflicts")
                if (pushFailures > 0) append(" · fail $pushFailures")
                if (pullDistrusted) append(" · pull distrusted (deletes held)")
            }
    }

    suspend fun sync(docBytes: ByteArray): Outcome {
        var doc = docBytes
        // The deleted and failure counts add up both delete passes and the pushes; the round's
        // line failures are tracked separately in uncuts.
        var deleted = 0
        var failures = 0

        // Line/network failures seen during the round's pushes.
        val uncuts = LineCuts()
        // Deletes before the merge, planned against the remote list as it was before this round.
        val remoteBeforePush = client.fetchAnnotationsJson(documentId).toByteArray(Charsets.UTF_8)
        // These deletes are planned against the list from before this round. Pushing them first
        // lets the re-fetch below leave out what was just deleted.
        val preDeletes = pushDeletes(doc, remoteBeforePush, uncuts)
        doc = preDeletes.first
        deleted += preDeletes.second
        failures += preDeletes.third

        // 1. Pull the current remote list and merge it into the local doc. Re-fetched so the
        // merge sees the pushed deletions.
        val remoteJson = client.fetchAnnotationsJson(documentId).toByteArray(Charsets.UTF_8)
        val mergeResult = JSONObject(String(BradaniaCore.syncMergeRemote(doc, remoteJson), Charsets.UTF_8))
        doc = mergeResult.getString("doc").toByteArray(Charsets.UTF_8)
        val pulled = mergeResult.optInt("merged")
        val conflicts = mergeResult.optInt("conflicts")
        val pullDistrusted = mergeResult.optBoolean("pullDistrusted")

        // Push the deletes planned against the re-fetched list.
        val postDeletes = pushDeletes(doc, remoteJson, uncuts)
        doc = postDeletes.first
        deleted += postDeletes.second
        failures += postDeletes.third

        // 2. Push local changes. The core builds each request body; each result is reported
        // back to it as a markSynced operation.
        var created = 0
        var updated = 0
        // The pending list is read once, after both delete passes, so pushes work on the doc as
        // merged; doc keeps changing inside the loop, but the list does not.
        val pendingArr = JSONArray(String(BradaniaCore.syncPendingPushes(doc), Charsets.UTF_8))
        for (i in 0 until pendingArr.length()) {
            val push = pendingArr.getJSONObject(i)
            val localId = push.getString("localId")
            try {
                when (push.getString("op")) {
                    "create" -> {
                        val infoJson = JSONObject()
                            .put("localId", localId)
                            .put("documentId", documentId)
                            .put("filehash", filehash)
                        val info = infoJson.toString().toByteArray(Charsets.UTF_8)
                        // The body is built from the current doc, which already holds earlier
                        // markSynced results from this loop.
                        val body = BradaniaCore.syncCreateBody(doc, info)
                        val created2 = JSONObject(client.createAnnotation(body))
                        doc = apply(doc, op = JSONObject()
                            .put("op", "markSynced")
                            .put("localId", localId)
                            .put("remoteId", created2.getString("id"))
                            .put("lastModified", created2.optString("last_modified")))
                        created++
                    }
                    "update" -> push.optString("mendeleyId").takeIf { it.isNotEmpty() }?.let { remoteId ->
                        val infoJson = JSONObject().put("localId", localId)
                        val info = infoJson.toString().toByteArray(Charsets.UTF_8)
                        val body = BradaniaCore.syncUpdateBody(doc, info)
                        val updated2 = JSONObject(client.updateAnnotation(remoteId, body))
                        // An update response without an id keeps the old remote id, so markSynced
                        // never binds the record to an empty id.
                        val newRemoteId = updated2.optString("id").ifEmpty { remoteId }
                        doc = apply(doc, op = JSONObject()
                            .put("op", "markSynced")
                            .put("localId", localId)
                            .put("remoteId", newRemoteId)
                            .put("lastModified", updated2.optString("last_modified")))
                        updated++
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                failures++
                uncuts.note(e)
            }
        }

        return Outcome(
            doc = doc,
            report = Report(
                pulled = pulled, created = created, updated = updated, deleted = deleted,
                conflicts = conflicts, pushFailures = failures,
                pullDistrusted = pullDistrusted,
                linePushFailures = uncuts.count, lineOffline = uncuts.offline,
                firstPushError = uncuts.first,
            ),
        )
    }

    /**
     * Counts the round's line/network failures (anything not classified as OTHER) and
     * remembers the first error of any kind.
     */
    private class LineCuts {
        var count = 0
        var offline = false
        var first: Throwable? = null
        fun note(e: Throwable) {
            if (first == null) first = e
            val kind = SyncFailureKind.of(e)
            if (kind == SyncFailureKind.OTHER) return
            // Only the first counted line failure decides offline; later failures of another kind
            // don't change it, so offline means the round's first line failure was OFFLINE.
            if (count == 0) offline = kind == SyncFailureKind.OFFLINE
            count++
        }
    }

    /** Push the deletions the core plans from one remote snapshot. Returns the updated doc,
     * the number marked delete-pushed, and the number that failed to push. */
    private suspend fun pushDeletes(
        docBytes: ByteArray,
        remoteListJson: ByteArray,
        cuts: LineCuts,
    ): Triple<ByteArray, Int, Int> {
        var doc = docBytes
        var deleted = 0
        var failures = 0
        // The core decides what is deletable and which remote ids to DELETE; the pre- and
        // post-merge calls differ only in the snapshot they are handed.
        val plan = JSONArray(String(BradaniaCore.syncPlanDeletes(doc, remoteListJson), Charsets.UTF_8))
        for (i in 0 until plan.length()) {
            val item = plan.getJSONObject(i)
            val localId = item.getString("localId")
            val targetIds = item.getJSONArray("remoteIds")
            // An empty remoteIds list means there is nothing left on the server to delete, so the
            // item is marked delete-pushed without any network call.
            if (targetIds.length() == 0) {
                doc = apply(doc, op = JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deleted++
                continue
            }
            // Bind the first remote id to the local record before deleting.
            doc = apply(doc, op = JSONObject().put("op", "adoptRemoteID")
                .put("localId", localId).put("remoteId", targetIds.getString(0)))
            var succeeded = true
            // Every target id is attempted even after one fails, so a single error doesn't hold
            // back the other deletes; each failure adds one to failures.
            for (idx in 0 until targetIds.length()) {
                val targetId = targetIds.getString(idx)
                try {
                    // A failed delete leaves this id unsuppressed.
                    client.deleteAnnotation(targetId)
                    doc = apply(doc, op = JSONObject().put("op", "suppressRemoteID")
                        .put("remoteId", targetId))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    succeeded = false
                    failures++
                    cuts.note(e)
                }
            }
            // Mark the item delete-pushed only once every targeted id was deleted.
            if (succeeded) {
                doc = apply(doc, op = JSONObject().put("op", "markDeletePushed").put("localId", localId))
                deleted++
            }
        }
        return Triple(doc, deleted, failures)
    }

    /**
     * Each operation goes through the core and returns a new doc; callers must carry the result
     * forward or the change is lost.
     */
    private fun apply(doc: ByteArray, op: JSONObject): ByteArray =
        JSONObject(String(BradaniaCore.syncApply(doc, op.toString().toByteArray(Charsets.UTF_8)), Charsets.UTF_8))
            .getString("doc").toByteArray(Charsets.UTF_8)
}
