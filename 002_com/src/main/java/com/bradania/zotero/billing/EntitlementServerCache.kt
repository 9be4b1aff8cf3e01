package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONObject

/**
 * Per-account cache of server-granted entitlement snapshots, keyed by
 * account id.
 *
 * Each record captures the is-pro-owner flag, the trial-start time, the
 * server-supplied cache TTL and offline-grace window, and an optional
 * student purchase record.
 */
class EntitlementServerCache(private val storage: Storage) {
    companion object {
        private const val KEY = "serverEntitlements"

        @Volatile
        private var sharedInstance: EntitlementServerCache? = null

        val shared: EntitlementServerCache
            get() = checkNotNull(sharedInstance) {
                "EntitlementServerCache.init(context) not called"
            }

        /** Idempotent: creates the shared instance only once. */
        fun init(context: Context) {
            // This check-then-set is not atomic. Two threads can both construct an instance and
            // the last write wins. Both wrap the same preferences file, though.
            if (sharedInstance == null) {
                sharedInstance = EntitlementServerCache(
                    PrefsStorage(context)
                )
            }
        }
    }

    /**
     * Storage abstraction so the production backing can be SharedPreferences
     * while tests use a plain in-memory value (see [MemoryStorage]).
     */
    interface Storage {
        fun read(): String?
        fun write(value: String?)
    }

    class PrefsStorage(context: Context) : Storage {
        // `applicationContext`, not the caller's context directly: a caller
        // passing an Activity would otherwise leak that Activity.
        private val prefs: SharedPreferences = context.applicationContext
            .getSharedPreferences("billing", Context.MODE_PRIVATE)

        override fun read(): String? = prefs.getString(KEY, null)

        override fun write(value: String?) {
            prefs.edit().apply {
                // apply() writes to disk asynchronously, but later reads in this process see the
                // new value immediately.
                if (value == null) remove(KEY) else putString(KEY, value)
            }.apply()
        }
    }

    class MemoryStorage : Storage {
        private var value: String? = null
        override fun read(): String? = value
        override fun write(value: String?) {
            this.value = value
        }
    }

    /** One account's recorded server grant. */
    data class Entry(
        val proOwned: Boolean,
        val proSource: String?,
        val trialStartedAtMillis: Long?,
        val fetchedAtMillis: Long,
        val serverTimeMillis: Long,
        val cacheTtlSeconds: Long,
        val offlineGraceSeconds: Long,
        /** Recorded student purchase, if any; nullable. */
        val studentPurchase: EntitlementServer.StudentPurchase? = null,
    )

    /**
     * Merge across several accounts' entries. `ownsPro` = any entry is
     * pro-owned and still within its offline-grace window;
     * `trialStartedAtMillis` = minimum non-null trial start across entries.
     */
    data class Merged(val ownsPro: Boolean, val trialStartedAtMillis: Long?) {
        companion object {
            val EMPTY = Merged(false, null)
        }
    }

    /** The recorded entitlement entry for exactly one account, or null if none. */
    fun entry(accountId: String): Entry? = load()[accountId]

    /** Every account id that has a recorded entry. */
    fun accountIds(): List<String> = load().keys.toList()

    /**
     * Union of server-granted entitlements across every account, enforcing
     * each entry's own fetch-time grace window. Pure with respect to [now].
     */
    fun merged(now: Long = System.currentTimeMillis()): Merged {
        var ownsPro = false
        var trialStartedAtMillis: Long? = null
        for (entry in load().values) {
            // Grace is measured from local fetch time, not serverTimeMillis. For example, a
            // 2592000-second grace is 30 days, so a pro entry fetched 31 days ago no longer
            // counts. A fetchedAt far in the future makes the difference negative, which passes.
            if (entry.proOwned && (now - entry.fetchedAtMillis) <= entry.offlineGraceSeconds * 1000) {
                ownsPro = true
            }
            val start = entry.trialStartedAtMillis
            if (start != null) {
                // The earliest trial start wins. For starts 500, null and 300, the result is 300.
                trialStartedAtMillis =
                    trialStartedAtMillis?.let { minOf(it, start) } ?: start
            }
        }
        return Merged(ownsPro, trialStartedAtMillis)
    }

    /** Whether any account's recorded entry is pro-owned, regardless of age. */
    fun anyProOwned(): Boolean = load().values.any { it.proOwned }

    /** Recorded student purchases across every account. */
    fun studentPurchases(): List<EntitlementServer.StudentPurchase> =
        load().values.mapNotNull { it.studentPurchase }

    /** Whether [accountId]'s entry is still within its server-supplied cache TTL. */
    fun isFresh(accountId: String, now: Long = System.currentTimeMillis()): Boolean {
        val entry = entry(accountId) ?: return false
        // This uses strict less-than, so an entry exactly cacheTtl old is stale. Merged grace uses
        // less-than-or-equal instead.
        return (now - entry.fetchedAtMillis) < entry.cacheTtlSeconds * 1000
    }

    /**
     * Records a server verification result for [accountId]. When the
     * snapshot carries no student record, the account's existing stored
     * student record is preserved rather than overwritten with absence.
     */
    fun store(
        snapshot: EntitlementServer.Snapshot,
        accountId: String,
        fetchedAt: Long = System.currentTimeMillis(),
    ) {
        // load and save each lock separately, so a concurrent store or prune between them can be
        // lost. The last writer replaces the whole map.
        val updated = load().toMutableMap()
        // The right-hand side reads updated[accountId] before this assignment replaces it, so the
        // previous student record is still visible here.
        updated[accountId] = Entry(
            proOwned = snapshot.proOwned,
            proSource = snapshot.proSource,
            trialStartedAtMillis = snapshot.trialStartedAtMillis,
            fetchedAtMillis = fetchedAt,
            serverTimeMillis = snapshot.serverTimeMillis,
            cacheTtlSeconds = snapshot.cacheTtlSeconds,
            offlineGraceSeconds = snapshot.offlineGraceSeconds,
            studentPurchase = snapshot.studentPurchase ?: updated[accountId]?.studentPurchase,
        )
        save(updated)
    }

    /** Drops entries for accounts not in [keeping]. */
    fun prune(keeping: Collection<String>) {
        val keep = keeping.toSet()
        // Accounts in keeping with no entry are ignored, and an empty keeping clears storage.
        save(load().filterKeys { it in keep })
    }

    /** Drops every recorded entitlement across all accounts. */
    fun removeAll() {
        save(emptyMap())
    }

    @Synchronized
    private fun load(): Map<String, Entry> {
        val raw = storage.read() ?: return emptyMap()
        // Unparseable stored JSON is treated as an empty cache, so the next save overwrites it
        // instead of erroring on every read.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        // LinkedHashMap keeps the JSON key order, so accountIds() returns accounts in stored
        // order.
        val result = LinkedHashMap<String, Entry>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Non-object values under an account key are skipped rather than failing the whole
            // load.
            val obj = json.optJSONObject(key) ?: continue
            result[key] = Entry(
                proOwned = obj.optBoolean("proOwned", false),
                proSource = obj.optString("proSource").takeIf { it.isNotEmpty() },
                trialStartedAtMillis = obj.optLong("trialStartedAt", -1L).takeIf { it >= 0 },
                fetchedAtMillis = obj.optLong("fetchedAt", 0L),
                serverTimeMillis = obj.optLong("serverTime", 0L),
                cacheTtlSeconds = obj.optLong("cacheTtl", 86400L),
                offlineGraceSeconds = obj.optLong(
                    "offlineGrace",
                    2592000L,
                ),
                studentPurchase = EntitlementServer.StudentPurchase.decode(obj.optJSONObject("studentPurchase")),
            )
        }
        return result
    }

    @Synchronized
    private fun save(entries: Map<String, Entry>) {
        // An empty map removes the key entirely, so read returns null and load short-circuits
        // without parsing.
        if (entries.isEmpty()) {
            storage.write(null)
            return
        }
        val json = JSONObject()
        for ((accountId, entry) in entries) {
            val obj = JSONObject()
            obj.put("proOwned", entry.proOwned)
            entry.proSource?.let { obj.put("proSource", it) }
            entry.trialStartedAtMillis?.let { obj.put("trialStartedAt", it) }
            obj.put("fetchedAt", entry.fetchedAtMillis)
            obj.put("serverTime", entry.serverTimeMillis)
            obj.put("cacheTtl", entry.cacheTtlSeconds)
            obj.put("offlineGrace", entry.offlineGraceSeconds)
            entry.studentPurchase?.let { sp ->
                val spJson = JSONObject()
                spJson.put("productId", sp.productId)
                // purchasedAt is written as ISO-8601 text, not millis, so StudentPurchase.decode
                // must parse that form.
                sp.purchasedAtMillis?.let { spJson.put("purchasedAt", Instant.ofEpochMilli(it).toString()) }
                sp.store?.let { spJson.put("store", it) }
                spJson.put("revoked", sp.revoked)
                obj.put("studentPurchase", spJson)
            }
            json.put(accountId, obj)
        }
        storage.write(json.toString())
    }
}
