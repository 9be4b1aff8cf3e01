/*
 * Records, per attachment, which writes the server refused and with what body, so the same write
 * can be recognized later. Ids come from the prefixed helpers; prints come from fingerprint, a
 * sort-index version or NO_BODY. Records pass through toJson and fromJson into a process-local map
 * or account-scoped preferences, and both stores drop a record once isEmpty holds.
 */
package com.bradania.mendeley.annotations

import android.content.Context
import androidx.core.content.edit
import com.bradania.mendeley.mendeley.AccountStore
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Writes that were refused, per attachment: each write id mapped to the fingerprint of the body it
 * was refused with, plus a library-level [libraryClosed] flag and the [keyStamp] of the account
 * the record was made under.
 */
data class RefusedWrites(
    val writes: Map<String, String> = emptyMap(),
    val libraryClosed: Boolean = false,
    /** [stampOf] of the account these were recorded under, or `null`. */
    val keyStamp: String? = null
) {
    /**
     * A record holding only a keyStamp still counts as empty, so both stores delete it rather than
     * keep a stamp with nothing refused.
     */
    fun isEmpty() = writes.isEmpty() && !libraryClosed

    /**
     * One write: its [id] and the [print] of the body sent, or [NO_BODY] when there is none.
     */
    data class Write(val id: String, val print: String = NO_BODY) {
        /** This write, printed with the fingerprint of [body]. */
        fun sending(body: JSONObject) = copy(print = RefusedWrites.fingerprint(body))
    }

    companion object {
        /**
         * Base name of the preferences file, combined with the account id in PrefsStore.
         */
        const val PREFS = "refused_writes"

        /** Placeholder print for a write without a body; fingerprints are hex, so it collides with none. */
        const val NO_BODY = "-"

        /**
         * The prefix keeps ids of different kinds apart when a local id and a remote key share the
         * same text.
         */
        fun createId(localId: String) = "create:$localId"
        fun updateId(localId: String) = "update:$localId"
        /**
         * With the prefixes, create:42 and delete:42 name different writes even though both end in
         * 42.
         */
        fun deleteId(remoteKey: String) = "delete:$remoteKey"
        fun sortIndexId(remoteKey: String) = "sortIndex:$remoteKey"

        /**
         * These writes carry NO_BODY until sending replaces the print with the body's fingerprint.
         * sortIndexWrite with version 7 prints "7".
         */
        fun createWrite(localId: String) = Write(createId(localId))
        fun updateWrite(localId: String) = Write(updateId(localId))
        fun deleteWrite(remoteKey: String) = Write(deleteId(remoteKey))

        /** The print is the version, or [NO_BODY] when there is none. */
        fun sortIndexWrite(remoteKey: String, version: Int?) =
            Write(sortIndexId(remoteKey), version?.toString() ?: NO_BODY)

        /** `null` when [raw] can't be read. */
        fun fromJson(raw: String): RefusedWrites? = runCatching {
            // Unparseable text gives null rather than throwing. A missing writes object reads as
            // no writes, and a missing libraryClosed reads as false.
            val o = JSONObject(raw)
            // Reads the same three keys toJson writes: writes, libraryClosed and key.
            RefusedWrites(
                writes = o.optJSONObject("writes")
                    ?.let { w -> w.keys().asSequence().associateWith(w::optString) }
                    ?: emptyMap(),
                libraryClosed = o.optBoolean("libraryClosed", false),
                // optString maps an absent key to "", which reads back as no stamp.
                keyStamp = o.optString("key").takeIf { it.isNotEmpty() }
            )
        }.getOrNull()

        /** First six bytes of the key's SHA-256, as hex; the key itself is not stored. */
        fun stampOf(apiKey: String): String =
            MessageDigest.getInstance("SHA-256").digest(apiKey.toByteArray())
                .take(6).joinToString("") { "%02x".format(it) }

        /**
         * First twelve bytes of a SHA-256 over the body's keys in sorted order, each with its
         * value's string form, so the result does not depend on key order.
         */
        fun fingerprint(body: JSONObject): String {
            // A fresh digest per call, since a MessageDigest carries state between updates.
            val sha = MessageDigest.getInstance("SHA-256")
            // Sorting the keys makes {"a":1,"b":2} and {"b":2,"a":1} print the same.
            body.keys().asSequence().sorted().forEach { key ->
                sha.update(key.toByteArray())
                // The 0 after each key and the 1 after each value mark field ends, so shifting
                // text between a key and its value, or into the next pair, changes the digest
                // instead of colliding.
                sha.update(0)
                // A nested object or array is hashed by its toString text, whose key order is not
                // sorted, so nested bodies may print differently for equal content.
                sha.update(body.opt(key).toString().toByteArray())
                sha.update(1)
            }
            // Twelve bytes give 24 hex characters; stampOf keeps six, giving 12.
            return sha.digest().take(12).joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * load never returns null: both stores give a fresh empty record when none is kept.
     */
    interface Store {
        /** Empty record when there is nothing saved. */
        fun load(attachmentKey: String): RefusedWrites
        /**
         * Saving a record for which isEmpty holds deletes the entry, including one that carries
         * only a keyStamp.
         */
        fun save(attachmentKey: String, refused: RefusedWrites)
    }

    /** Process-local. */
    class MemoryStore : Store {
        /**
         * Concurrent map, so threads can load and save entries without extra locking; records end
         * with the process.
         */
        private val rows = ConcurrentHashMap<String, RefusedWrites>()
        override fun load(attachmentKey: String) =
            rows[attachmentKey] ?: RefusedWrites()
        override fun save(attachmentKey: String, refused: RefusedWrites) {
            // An empty record is removed instead of stored, so load falls back to a fresh default.
            if (refused.isEmpty()) rows.remove(attachmentKey) else rows[attachmentKey] = refused
        }
    }

    /**
     * One JSON value per attachment key, in preferences namespaced by the account given at
     * construction.
     */
    class PrefsStore(context: Context, accountId: String = AccountStore.activeIdOrAnonymous) : Store {
        /**
         * The account is fixed when the store is built, so a store made before an account switch
         * keeps the earlier account's file.
         */
        private val prefs = context.getSharedPreferences(
            AccountStore.prefsName(PREFS, accountId), Context.MODE_PRIVATE
        )
        /**
         * A stored value that fromJson cannot read loads as an empty record, the same as no value.
         */
        override fun load(attachmentKey: String) =
            prefs.getString(attachmentKey, null)?.let(RefusedWrites::fromJson) ?: RefusedWrites()
        override fun save(attachmentKey: String, refused: RefusedWrites) {
            // Skips the write when the stored record already equals this one; an unreadable stored
            // value loads as empty, so saving an empty record over it leaves it in place.
            if (refused == load(attachmentKey)) return
            prefs.edit {
                // A keyStamp-only record is removed as well, so a later load gives keyStamp null.
                if (refused.isEmpty()) remove(attachmentKey) else putString(attachmentKey, refused.toJson())
            }
        }
    }

    /**
     * Mirrors fromJson. Writes {"create:a": "-"}, libraryClosed false and no stamp produce a
     * writes object, libraryClosed false and no key field.
     */
    fun toJson(): String = JSONObject()
        .put("writes", JSONObject().also { o -> writes.forEach { o.put(it.key, it.value) } })
        .put("libraryClosed", libraryClosed)
        // "key" is written only when there is a stamp.
        .apply { keyStamp?.let { put("key", it) } }
        .toString()
}
