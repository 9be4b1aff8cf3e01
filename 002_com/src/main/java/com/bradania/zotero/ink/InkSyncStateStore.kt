package com.bradania.zotero.ink

import android.content.Context
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.zotero.AccountStore
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Device-local, per-document record of item versions, sidecar-blob sources, the
 * read-only and remote-deletion flags and the in-step digest, kept in per-account
 * preferences.
 */
class InkSyncStateStore(
    context: Context,
    accountId: String = AccountStore.activeIdOrAnonymous,
) {

    /**
     * Each account gets its own preferences file, so states never mix across accounts; keys are
     * document ids.
     */
    private val prefs =
        context.getSharedPreferences(AccountStore.prefsName("ink_sync_state", accountId), Context.MODE_PRIVATE)

    data class State(
        /** Version this document was last pushed at; null when unknown. */
        val lastPushedVersion: String? = null,
        /** Set when the document was observed deleted remotely; cleared by [clearRemoteDeleted]. */
        val remoteDeleted: Boolean = false,
        /** Whether the document is treated as read-only. */
        val readOnly: Boolean = false,
        /** The version each item was last reconciled at, by item key. */
        val itemVersions: Map<String, Int> = emptyMap(),
        /** Where each item's sidecar blob came from, by item key. */
        val sidecarSources: Map<String, FileSource> = emptyMap(),
        /**
         * SHA-256 digest of the content the last settled reconcile round ended on
         * ([NOTHING_IN_STEP] when a round was left unsent with no earlier digest).
         * Maintained by [noteRound] and [noteBrokenRound].
         */
        val inStepDigest: String? = null,
        /** Set when an update-only push was refused. */
        val updateOnlyPushRefused: Boolean = false,
    )

    fun get(documentId: String): State {
        // A record that cannot be parsed falls back to defaults.
        return prefs.getString(documentId, null)?.let { raw ->
            runCatching {
                val json = JSONObject(raw)
                val itemVersions = json.optJSONObject("itemVersions")
                val sidecarSources = json.optJSONObject("sidecarSources")
                State(
                    lastPushedVersion = json.optString("lastPushedVersion").ifEmpty { null },
                    remoteDeleted = json.optBoolean("remoteDeleted"),
                    readOnly = json.optBoolean("readOnly"),
                    itemVersions = itemVersions?.keys()?.asSequence()
                        ?.associateWith { itemVersions.optInt(it) }
                        ?: emptyMap(),
                    sidecarSources = sidecarSources?.keys()?.asSequence()
                        ?.mapNotNull { itemKey ->
                            FileSource.of(sidecarSources.optString(itemKey))?.let { itemKey to it }
                        }?.toMap()
                        ?: emptyMap(),
                    inStepDigest = json.optString("inStepDigest").ifEmpty { null },
                    updateOnlyPushRefused = json.optBoolean("updateOnlyPushRefused"),
                )
            }.getOrDefault(State())
        } ?: State()
    }

    /** Read-modify-write of one document's state. */
    fun update(documentId: String, change: (State) -> State) {
        // The change sees the parsed state, or defaults when the record is missing or unparsable,
        // so a corrupt record is replaced wholesale on the next update.
        val state = change(get(documentId))
        prefs.edit().putString(
            documentId,
            JSONObject()
                .putOpt("lastPushedVersion", state.lastPushedVersion)
                .put("remoteDeleted", state.remoteDeleted)
                .put("readOnly", state.readOnly)
                .put("itemVersions", JSONObject().apply {
                    state.itemVersions.forEach { (itemKey, version) -> put(itemKey, version) }
                })
                .put("sidecarSources", JSONObject().apply {
                    // Sources are stored by their wire form; get() drops any entry FileSource.of
                    // cannot map back, so an unknown wire value vanishes on the next update.
                    state.sidecarSources.forEach { (itemKey, source) -> put(itemKey, source.wire) }
                })
                .putOpt("inStepDigest", state.inStepDigest)
                // Only written when set.
                .apply {
                    // Writing the key only when true keeps records without it identical, and get()
                    // reads a missing key as false.
                    if (state.updateOnlyPushRefused) put("updateOnlyPushRefused", true)
                }
                .toString(),
        ).apply()
    }

    /** Recorded source of [itemKey]'s sidecar blob, null when none was recorded. */
    fun sidecarSource(documentId: String, itemKey: String): FileSource? =
        get(documentId).sidecarSources[itemKey]

    /** Records [source] for [itemKey]; no-op when unchanged instead of rewriting the blob. */
    fun rememberSidecarSource(documentId: String, itemKey: String, source: FileSource) {
        // Compares before updating so an unchanged source causes no serialize-and-write.
        if (get(documentId).sidecarSources[itemKey] == source) return
        update(documentId) { it.copy(sidecarSources = it.sidecarSources + (itemKey to source)) }
    }

    /**
     * Updates the in-step digest after a reconcile round. When [leftUnsent], the standing
     * digest is kept ([NOTHING_IN_STEP] if there is none); when no items ran ([ranItems] false)
     * and [local] differs from the standing digest, it is kept as well; otherwise it becomes
     * the digest of [outcomeDoc].
     */
    fun noteRound(
        documentId: String,
        local: ByteArray,
        outcomeDoc: ByteArray,
        leftUnsent: Boolean,
        ranItems: Boolean = true,
    ) {
        val previous = get(documentId).inStepDigest
        val settled = when {
            // An unsent round must not advance the digest; NOTHING_IN_STEP marks that a round
            // happened even though no content is in step, and it never equals a real hex digest.
            leftUnsent -> previous ?: NOTHING_IN_STEP
            // With no items run, the standing digest is kept unless the local content already
            // matches it; a match falls through and the digest moves to the outcome.
            !ranItems && previous != digest(local) -> previous
            else -> digest(outcomeDoc)
        }
        // Skips the write when the digest is unchanged, avoiding a preferences rewrite every
        // round.
        if (settled != previous) update(documentId) { it.copy(inStepDigest = settled) }
    }

    /** Records the digest of [local] as the in-step digest when none is recorded yet. */
    fun noteBrokenRound(documentId: String, local: ByteArray) {
        // An existing digest, including NOTHING_IN_STEP, is never overwritten by a broken round.
        if (get(documentId).inStepDigest != null) return
        update(documentId) { it.copy(inStepDigest = digest(local)) }
    }

    /** Whether [doc] matches the recorded in-step digest; null when none is recorded. */
    fun inStep(documentId: String, doc: ByteArray): Boolean? =
        get(documentId).inStepDigest?.let { it == digest(doc) }

    /** Documents flagged remote-deleted. */
    fun remoteDeletedDocumentIds(): List<String> =
        prefs.all.keys.filter { get(it).remoteDeleted }

    /** Clears the remote-deletion flag on every flagged document. */
    fun clearRemoteDeleted() {
        // The flagged list is taken first, then each document is rewritten one by one.
        remoteDeletedDocumentIds().forEach { documentId ->
            update(documentId) { it.copy(remoteDeleted = false) }
        }
    }

    /**
     * digest output is 64 lowercase hex characters, for example 32 bytes each formatted with %02x.
     */
    companion object {
        /** Digest stand-in recorded when a round was left unsent with no earlier digest. */
        const val NOTHING_IN_STEP = "-"

        /** Lowercase hex SHA-256 of [doc]. */
        fun digest(doc: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(doc)
                .joinToString("") { "%02x".format(it) }
    }
}
