package com.bradania.mendeley.ink

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.mendeley.AccountStore
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Per-sync-profile store of ink sync record state, keyed by document id.
 *
 * Keeps, across app restarts:
 *
 * - the **remote-delete** signal, until [clearRemoteDeleted] runs;
 * - the **read-only** flag, once a book has been seen as 'update only'.
 *
 * One shared-preferences file per sync profile.
 */
class InkSyncStateStore(context: Context, profileId: String = AccountStore.activeIdOrAnonymous) {

    data class State(
        val lastPushedVersion: String? = null,
        /** Sticky: the remote copy no longer exists. Cleared only by [clearRemoteDeleted]. */
        val remoteDeleted: Boolean = false,
        /** Sticky: 'update only' book — pushes are refused, so sync is pull-only. */
        val readOnly: Boolean = false,
        /**
         * Digest of the document that backs the state after the **last** sync round,
         * [NOTHING_IN_STEP] when nothing did.
         *
         * Lets the next run check whether the document still looks exactly the way it was left.
         */
        val inStepDigest: String? = null,
        /** Set when a push was refused by update-only mode; only stored when true. */
        val updateOnlyPushRefused: Boolean = false,
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences(AccountStore.prefsName("ink_sync_state", profileId), Context.MODE_PRIVATE)

    fun get(documentId: String): State {
        /**
         * A missing entry reads as the default State; so does any stored text that fails to parse.
         */
        val raw = prefs.getString(documentId, null) ?: return State()
        return runCatching {
            val json = JSONObject(raw)
            // optString yields "" for an absent key, and ifEmpty maps that back to null, so an
            // empty stored version or digest also reads as null.
            State(
                lastPushedVersion = json.optString("lastPushedVersion").ifEmpty { null },
                remoteDeleted = json.optBoolean("remoteDeleted"),
                readOnly = json.optBoolean("readOnly"),
                inStepDigest = json.optString("inStepDigest").ifEmpty { null },
                updateOnlyPushRefused = json.optBoolean("updateOnlyPushRefused"),
            )
        }.getOrElse { State() }
    }

    fun update(documentId: String, change: (State) -> State) {
        // Read, change, write is not atomic: two callers updating the same document at once can
        // lose one change.
        val updated = change(get(documentId))
        val json = JSONObject()
            .putOpt("lastPushedVersion", updated.lastPushedVersion)
            .put("remoteDeleted", updated.remoteDeleted)
            .put("readOnly", updated.readOnly)
            .putOpt("inStepDigest", updated.inStepDigest)
        // Written only when true, so records that never saw a refusal carry no such key; on read,
        // a missing key gives false.
        if (updated.updateOnlyPushRefused) json.put("updateOnlyPushRefused", true)
        // apply() writes to disk in the background; later get calls in this process already see
        // the new value.
        prefs.edit().putString(documentId, json.toString()).apply()
    }

    /**
     * Records that a round has finished and leaves behind the digest of the document that backs the
     * record now.
     *
     * When the round left its changes unsent, the stored digest is kept as it is, or
     * [NOTHING_IN_STEP] when none was stored yet. Otherwise the digest of the outcome document is
     * stored. Nothing is written when the value would not change.
     */
    fun noteRound(documentId: String, local: ByteArray, outcomeDoc: ByteArray, leftUnsent: Boolean) {
        val record = get(documentId)
        // With leftUnsent, a stored digest is kept; with none, "-" is stored so that inStep
        // reports false rather than null.
        val digest = if (leftUnsent) record.inStepDigest ?: NOTHING_IN_STEP else digest(outcomeDoc)
        // Skips a redundant write when the digest is unchanged.
        if (digest != record.inStepDigest) {
            update(documentId) { it.copy(inStepDigest = digest) }
        }
    }

    /**
     * Records a round that went wrong.
     *
     * Never overwrites a stored digest; only when none is stored yet is the digest of `local`
     * recorded.
     */
    fun noteBrokenRound(documentId: String, local: ByteArray) {
        val record = get(documentId)
        // Only the first broken round after no digest records anything; later ones keep whatever
        // is stored.
        if (record.inStepDigest == null) {
            update(documentId) { it.copy(inStepDigest = digest(local)) }
        }
    }

    /**
     * Whether `doc` matches the stored digest of the last round.
     *
     * `null` when no digest is stored for the document.
     */
    fun inStep(documentId: String, doc: ByteArray): Boolean? =
        get(documentId).inStepDigest?.let { it == digest(doc) }

    companion object {
        /** Distinct from the digest of any document, and what a round writes after leaving nothing behind. */
        const val NOTHING_IN_STEP = "-"

        /**
         * Lowercase hex of a SHA-256, always 64 characters, so it can never equal NOTHING_IN_STEP.
         */
        fun digest(doc: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(doc).joinToString("") { "%02x".format(it) }
    }

    /** Document ids whose remote copy no longer exists. */
    fun remoteDeletedDocumentIds(): List<String> =
        prefs.all.keys.filter { documentId -> get(documentId).remoteDeleted }

    /** Clears the remote-delete flag on every document that has it set. */
    fun clearRemoteDeleted() {
        // Works on a snapshot of ids taken before any update, so clearing flags while iterating is
        // unaffected.
        remoteDeletedDocumentIds().forEach { documentId ->
            update(documentId) { it.copy(remoteDeleted = false) }
        }
    }
}
