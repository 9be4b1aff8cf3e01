package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Caches what the server says about each account's entitlement, persisted per
 * account so the answer survives a restart while offline.
 */
class EntitlementServerCache(private val storage: Storage) {

    /** One account's server answer, keyed by account id. */
    data class Entry(
        val proOwned: Boolean,
        val proSource: String?,
        val trialStartedAtMillis: Long?,
        val fetchedAtMillis: Long,
        val serverTimeMillis: Long,
        val cacheTtlSeconds: Long,
        val offlineGraceSeconds: Long,
    )

    interface Storage {
        fun read(): String?
        fun write(value: String?)
    }

    fun entry(accountId: String): Entry? = load()[accountId]

    /** Every account we hold an answer for. */
    fun accountIds(): List<String> = load().keys.toList()

    /** True while [accountId]'s answer is still within its TTL. */
    fun isFresh(accountId: String, now: Long = System.currentTimeMillis()): Boolean {
        val e = entry(accountId) ?: return false
        // The TTL is in seconds and the timestamps are in milliseconds. With a TTL of 86,400, the
        // entry stays fresh for 86,400,000 ms after fetchedAt.
        return now - e.fetchedAtMillis < e.cacheTtlSeconds * 1000L
    }

    fun store(
        snapshot: EntitlementServer.Snapshot,
        accountId: String,
        fetchedAt: Long = System.currentTimeMillis(),
    ) {
        // Replaces any earlier entry for this account whole and keeps the other accounts as they
        // were.
        save(load() + (accountId to
            Entry(
                proOwned = snapshot.proOwned,
                proSource = snapshot.proSource,
                trialStartedAtMillis = snapshot.trialStartedAtMillis,
                fetchedAtMillis = fetchedAt,
                serverTimeMillis = snapshot.serverTimeMillis,
                cacheTtlSeconds = snapshot.cacheTtlSeconds,
                offlineGraceSeconds = snapshot.offlineGraceSeconds,
            )))
    }

    /**
     * Stores a **query's** answer without regressing the trial clock: a snapshot
     * without a trial start is dropped when the cached entry has one and was
     * written at or after [begunAt], the instant the query began.
     *
     * Read-then-write per account without locking, so a write that lands
     * between the read and the write can still be lost.
     *
     * Returns whether the snapshot was stored.
     */
    fun storeQuery(
        snapshot: EntitlementServer.Snapshot,
        accountId: String,
        begunAt: Long,
        fetchedAt: Long = System.currentTimeMillis(),
    ): Boolean {
        val current = entry(accountId)
        // Drop the snapshot only when all three hold: the cached entry has a trial start, the new
        // answer has none, and the entry was written at or after the query began. A query that
        // started before that write must not wipe its trial start.
        if (current?.trialStartedAtMillis != null &&
            snapshot.trialStartedAtMillis == null &&
            current.fetchedAtMillis >= begunAt
        ) return false
        store(snapshot, accountId, fetchedAt)
        return true
    }

    /** Drops entries for accounts not in [keeping]. */
    fun prune(keeping: Collection<String>) {
        val keep = keeping.toSet()
        save(load().filterKeys { it in keep })
    }

    fun removeAll() = save(emptyMap())

    /**
     * load and save lock the same monitor, but each takes it separately. A store, storeQuery or
     * prune that runs between them can lose a concurrent write.
     */
    @Synchronized
    private fun load(): Map<String, Entry> {
        // Storage that is missing or does not parse as JSON reads as an empty cache. Entries whose
        // value is not an object are skipped. Absent fields fall back to a TTL of 86,400 s and an
        // offline grace of 2,592,000 s.
        val obj = storage.read()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return buildMap {
            for (accountId in obj.keys()) {
                val entry = obj.optJSONObject(accountId) ?: continue
                put(accountId, Entry(
                    proOwned = entry.optBoolean("proOwned", false),
                    proSource = entry.optString("proSource").ifEmpty { null },
                    trialStartedAtMillis = entry.optLong("trialStartedAt", -1).let { if (it >= 0) it else null },
                    fetchedAtMillis = entry.optLong("fetchedAt", 0),
                    serverTimeMillis = entry.optLong("serverTime", 0),
                    cacheTtlSeconds = entry.optLong("cacheTtl", 86_400),
                    offlineGraceSeconds = entry.optLong("offlineGrace", 2_592_000),
                ))
            }
        }
    }

    /** Null fields are left out of the stored entry rather than written as placeholders. */
    @Synchronized
    private fun save(entries: Map<String, Entry>) {
        // An empty map removes the key rather than writing "{}", so load() then sees null and
        // returns an empty map.
        if (entries.isEmpty()) { storage.write(null); return }
        val obj = JSONObject()
        for ((accountId, e) in entries) {
            obj.put(accountId, JSONObject().apply {
                put("proOwned", e.proOwned)
                e.proSource?.let { put("proSource", it) }
                // A null trial start is left out. load() maps a missing or negative value back to
                // null, so a stored trial start must be zero or more.
                e.trialStartedAtMillis?.let { put("trialStartedAt", it) }
                put("fetchedAt", e.fetchedAtMillis)
                put("serverTime", e.serverTimeMillis)
                put("cacheTtl", e.cacheTtlSeconds)
                put("offlineGrace", e.offlineGraceSeconds)
            })
        }
        storage.write(obj.toString())
    }

    /**
     * One reading of the whole cache: whether any account has Pro, and the
     * earliest trial start. The grace window is each account's own.
     */
    data class Merged(val ownsPro: Boolean, val trialStartedAtMillis: Long?) {
        companion object { val EMPTY = Merged(false, null) }
    }

    /** One pass over all accounts: Pro counts while within its offline grace; the earliest trial start wins. */
    fun merged(now: Long = System.currentTimeMillis()): Merged {
        var ownsPro = false
        var trial: Long? = null
        for (e in load().values) {
            // Pro counts only while the time since fetch is within this entry's own grace. With a
            // grace of 2,592,000 s, an entry fetched 2,592,000,000 ms ago still counts, and one
            // fetched a millisecond earlier does not.
            if (e.proOwned && now - e.fetchedAtMillis <= e.offlineGraceSeconds * 1000L) ownsPro = true
            // Keeps the smallest trial start across accounts. Given trial starts of 500 and 300,
            // the result is 300.
            e.trialStartedAtMillis?.let { t -> trial = trial?.let { minOf(it, t) } ?: t }
        }
        return Merged(ownsPro, trial)
    }

    /**
     * Unlike merged(), this ignores fetch age and offline grace.
     */
    fun anyProOwned(): Boolean = load().values.any { it.proOwned }

    companion object {
        private const val KEY = "serverEntitlements"

        @Volatile
        private var sharedInstance: EntitlementServerCache? = null

        val shared: EntitlementServerCache
            get() = checkNotNull(sharedInstance) { "EntitlementServerCache.init(context) not called" }

        fun init(context: Context) {
            // This check-then-set is not atomic, so two threads racing here can each build an
            // instance. Later calls keep the first one.
            if (sharedInstance == null) sharedInstance = EntitlementServerCache(PrefsStorage(context))
        }
    }

    class PrefsStorage(context: Context) : Storage {
        private val prefs: SharedPreferences = context.applicationContext
            .getSharedPreferences("billing", Context.MODE_PRIVATE)
        override fun read(): String? = prefs.getString(KEY, null)
        override fun write(value: String?) {
            // apply() commits to memory at once and writes to disk asynchronously.
            prefs.edit().apply { if (value == null) remove(KEY) else putString(KEY, value) }.apply()
        }
    }

    /** In-memory [Storage]. */
    class MemoryStorage : Storage {
        private var value: String? = null
        override fun read(): String? = value
        override fun write(value: String?) { this.value = value }
    }
}
