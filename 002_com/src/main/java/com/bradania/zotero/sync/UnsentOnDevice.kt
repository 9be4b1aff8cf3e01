package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.pendingPushCount
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncStateStore
import com.bradania.zotero.ink.ZoteroInkItemSync
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import org.json.JSONObject

/**
 * Counts papers carrying something this device authored that has not yet
 * reached Zotero: annotations the sidecar still marks as pending, and
 * handwriting the server has not seen in its current form.
 *
 * It lists and reads real files, so it belongs on a worker thread.
 */
object UnsentOnDevice {

    /** Papers owing a push right now, judged by [annotationsOwed] and
     *  [handwritingOwed]. */
    fun papers(
        context: Context,
        accountId: String,
        inkSyncEnabled: Boolean = AppPrefs.inkSyncEnabled,
    ): Int {
        // All sidecars for the account live in this one directory, named after the file id with a
        // fixed suffix.
        val filesDir = AccountStore.filesDir(context, accountId)
        // One pass over the directory: a paper is considered only when one of
        // its sidecar files actually sits on disk.
        val fileIds = filesDir.list()?.mapNotNullTo(mutableSetOf()) { name ->
            when {
                // Both suffixes map to the same id, so a paper with both kinds of sidecar lands
                // once in the set and counts once.
                name.endsWith(".scholar-annotations") ->
                    name.removeSuffix(".scholar-annotations")
                name.endsWith(".bradania-ink.json") ->
                    name.removeSuffix(".bradania-ink.json")
                else -> null
            }
        } ?: return 0
        // An account with no sidecars never opens the ink sync state store.
        if (fileIds.isEmpty()) return 0

        // Opened once and shared by every paper in the count.
        val inkState = InkSyncStateStore(context, accountId)
        return fileIds.count { fileId ->
            val pdf = File(filesDir, "$fileId.pdf")
            // The handwriting side is checked only when no annotation is owed, so an owing paper
            // never has its ink sidecar read.
            annotationsOwed(AnnotationSidecarStore.sidecarFor(pdf)) ||
                handwritingOwed(
                    InkSidecarStore.sidecarFor(pdf),
                    inkState.get(fileId),
                    inkSyncEnabled,
                )
        }
    }

    /** The annotation half: true when [pendingPushCount] reports anything
     *  pending in the sidecar. An unreadable sidecar counts as nothing owed. */
    internal fun annotationsOwed(sidecar: File): Boolean {
        if (!sidecar.isFile) return false
        // A parse failure or a throw from pendingPushCount reads as false, so a corrupt sidecar
        // never inflates the count.
        return runCatching { pendingPushCount(JSONObject(sidecar.readText())) > 0 }
            .getOrDefault(false)
    }

    /** The handwriting half: strokes the server has not seen in their current
     *  form. A remotely deleted or read-only item counts only where ink sync
     *  is enabled. */
    internal fun handwritingOwed(
        sidecar: File,
        state: InkSyncStateStore.State,
        inkSyncEnabled: Boolean,
    ): Boolean {
        if (!sidecar.isFile) return false
        // The same bytes serve the JSON check, the stroke parse and the digest, so all three see
        // one snapshot of the file.
        val bytes = runCatching { sidecar.readBytes() }.getOrNull() ?: return false
        val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
            ?: return false
        // Empty handwriting is nothing to push.
        if (!InkSidecarStore.holdsHandwriting(root, true)) return false
        // A stroke with points but no Zotero key has never been sent.
        val keyless = runCatching {
            // A stroke with no points is not counted even when it has no key.
            ZoteroInkItemSync.parseLocal(bytes).any { it.zoteroKey == null && it.points.isNotEmpty() }
        }.getOrDefault(false)
        // Keyless strokes count whether or not ink sync is enabled.
        if (keyless) return true
        // A deleted or read-only remote item means the strokes need resubmitting.
        if (inkSyncEnabled && (state.remoteDeleted || state.readOnly)) return true
        // Only a recorded in-step digest that no longer matches the bytes
        // counts; no recorded digest means nothing is owed.
        val inStep = state.inStepDigest
        // The digest is taken over the raw bytes, so any byte change, even formatting only, makes
        // a recorded digest mismatch.
        return inStep != null && inStep != InkSyncStateStore.digest(bytes)
    }
}
