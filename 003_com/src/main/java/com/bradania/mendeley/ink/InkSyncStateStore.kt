package com.bradania.mendeley.ink

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.mendeley.AccountStore
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Sync bookkeeping for ink upload, stored as one JSON entry per document id in a
 * per-profile preferences file.
 */
class InkSyncStateStore(context: Context, profileId: String = AccountStore.getActiveIdOrAnonymous()) {

    data class State(
        val lastPushedVersion: String? = null,
        val remoteDeleted: Boolean = false,
        val readOnly: Boolean = false,
        // Digest of the document bytes last recorded as in step for this document,
        // or [NOTHING_IN_STEP] when a round recorded that nothing was sent.
        val inStepDigest: String? = null,
    )

    private val prefs = context.getSharedPreferences(
        AccountStore.prefsName("ink_sync_state", profileId),
        Context.MODE_PRIVATE,
    )

    fun get(documentId: String): State {
        /**
         * A missing entry and unparsable JSON both read as the default State, so callers never see
         * an error.
         */
        val json = prefs.getString(documentId, null) ?: return State()
        return runCatching {
            val o = JSONObject(json)
            State(
                lastPushedVersion = o.optString("lastPushedVersion").takeIf { it.isNotEmpty() },
                remoteDeleted = o.optBoolean("remoteDeleted"),
                readOnly = o.optBoolean("readOnly"),
                inStepDigest = o.optString("inStepDigest").takeIf { it.isNotEmpty() },
            )
        }.getOrDefault(State())
    }

    fun update(documentId: String, change: (State) -> State) {
        // Read-modify-write is not atomic, so concurrent updates to one document can drop a
        // change.
        val next = change(get(documentId))
        // putOpt omits null fields, which get turns back into null.
        prefs.edit()
            .putString(
                documentId,
                JSONObject()
                    .putOpt("lastPushedVersion", next.lastPushedVersion)
                    .put("remoteDeleted", next.remoteDeleted)
                    .put("readOnly", next.readOnly)
                    .putOpt("inStepDigest", next.inStepDigest)
                    .toString(),
            )
            .apply()
    }

    /**
     * Records the outcome of one round (see State.inStepDigest): unless [leftUnsent], the
     * digest of [outcomeDoc] is stored. When nothing was sent, an existing record is left
     * untouched and a missing one becomes [NOTHING_IN_STEP].
     */
    fun noteRound(documentId: String, local: ByteArray, outcomeDoc: ByteArray, leftUnsent: Boolean) {
        val standing = get(documentId).inStepDigest
        val next = when {
            // A sent round always overwrites, even a NOTHING_IN_STEP record, so the outcome
            // document becomes the new reference.
            !leftUnsent -> digest(outcomeDoc)
            standing != null -> standing
            else -> NOTHING_IN_STEP
        }
        // Skipping the write when the digest is unchanged avoids rewriting the entry; a fresh
        // document with nothing sent goes from null to NOTHING_IN_STEP and is written.
        if (next != standing) update(documentId) { it.copy(inStepDigest = next) }
    }

    /**
     * Records the digest of [local] as the in-step state, but only when the document has
     * no record yet; an existing record stands.
     */
    fun noteBrokenRound(documentId: String, local: ByteArray) {
        // Only a missing record is filled; NOTHING_IN_STEP or an earlier digest is kept.
        if (get(documentId).inStepDigest == null) {
            update(documentId) { it.copy(inStepDigest = digest(local)) }
        }
    }

    /**
     * Whether [doc] matches the recorded in-step digest; null when the document has no
     * record.
     */
    fun inStep(documentId: String, doc: ByteArray): Boolean? =
        get(documentId).inStepDigest?.let { it == digest(doc) }

    /**
     * Parses every stored entry; each key in this file is a document id.
     */
    fun remoteDeletedDocumentIds(): List<String> =
        prefs.all.keys.filter { get(it).remoteDeleted }

    fun clearRemoteDeleted() {
        for (id in remoteDeletedDocumentIds()) {
            update(id) { it.copy(remoteDeleted = false) }
        }
    }

    companion object {
        /** The sentinel digest for [State.inStepDigest]. */
        const val NOTHING_IN_STEP = "-"

        /** Lower-case hex SHA-256 of [doc]. */
        fun digest(doc: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(doc).joinToString("") { "%02x".format(it) }
    }
}
