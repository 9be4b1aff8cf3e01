package com.bradania.mendeley.sync

import android.content.Context
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.pendingPushCount
import com.bradania.mendeley.ink.InkSidecarStore
import com.bradania.mendeley.ink.InkSyncStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.ui.AppPrefs
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * How many papers on this device hold work that has not reached the account yet.
 *
 * Counted in papers: two sidecars for one paper are one paper.
 */
object UnsentOnDevice {

    /**
     * A paper counts once even with both sidecars, because owing is a set of file ids.
     */
    fun papers(context: Context, accountId: String, inkSyncEnabled: Boolean = AppPrefs.inkSyncEnabled): Int {
        val dir = AccountStore.filesDir(context, accountId)
        // File ids of every paper with an annotation or ink sidecar.
        val owing = dir.list().orEmpty().mapNotNullTo(LinkedHashSet()) { name ->
            when {
                // Both suffixes map to the bare file id, which is also the stem of the paper's
                // .pdf.
                name.endsWith(".scholar-annotations") -> name.removeSuffix(".scholar-annotations")
                name.endsWith(".bradania-ink.json") -> name.removeSuffix(".bradania-ink.json")
                else -> null
            }
        }
        // No sidecar means nothing owed, so the catalog and ink state are never opened.
        if (owing.isEmpty()) return 0

        val ink = InkSyncStateStore(context, accountId)
        // If a file id repeats in the catalog, the last entry wins.
        val documents = SyncCatalog(context, accountId).entries().associate { it.fileId to it.documentId }

        return owing.count { fileId ->
            val pdf = File(dir, "$fileId.pdf")
            // Short-circuits: the ink sidecar is not read once annotations are owed.
            annotationsOwed(AnnotationSidecarStore.sidecarFor(pdf)) ||
                handwritingOwed(
                    sidecar = InkSidecarStore.sidecarFor(pdf),
                    state = documents[fileId]?.let(ink::get)
                        ?: InkSyncStateStore.State(),
                    inkSyncEnabled = inkSyncEnabled,
                )
        }
    }

    /**
     * Whether the annotation sidecar has entries waiting to be pushed. An unreadable
     * sidecar counts as nothing owed.
     */
    internal fun annotationsOwed(sidecar: File): Boolean {
        // A missing sidecar, or a directory in its place, owes nothing.
        if (!sidecar.isFile) return false
        // Malformed JSON or a read failure yields false rather than throwing.
        return runCatching { pendingPushCount(JSONObject(sidecar.readText())) > 0 }.getOrDefault(false)
    }

    /**
     * Whether [sidecar] holds handwriting that [state] does not account for: the remote
     * copy is deleted or read-only, or the sidecar's digest differs from the synced one.
     */
    internal fun handwritingOwed(
        sidecar: File,
        state: InkSyncStateStore.State,
        inkSyncEnabled: Boolean,
    ): Boolean {
        // With ink sync off, handwriting never counts as owed, whatever the sidecar holds.
        if (!inkSyncEnabled || !sidecar.isFile) return false
        // An unreadable file holds no handwriting this could count.
        val bytes = runCatching { sidecar.readBytes() }.getOrNull() ?: return false
        // Bytes are kept so the digest below covers exactly what was parsed.
        val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return false
        if (!holdsHandwriting(root)) return false

        return when {
            // A deleted or read-only remote copy means local handwriting has no synced home, so it
            // is owed regardless of digest.
            state.remoteDeleted || state.readOnly -> true
            // Without a synced digest the handwriting has never been sent, so it is owed.
            else -> state.inStepDigest?.let { it != InkSyncStateStore.digest(bytes) } ?: true
        }
    }

    /** True when the sidecar has any strokes, reading marks, tombstones or a paper card. */
    private fun holdsHandwriting(root: JSONObject): Boolean =
        root.optJSONArray("pdf")?.length()?.let { it > 0 } == true ||
            root.optJSONArray("reading")?.length()?.let { it > 0 } == true ||
            root.optJSONObject("tombstones")?.length()?.let { it > 0 } == true ||
            root.has("paperCard")
}
