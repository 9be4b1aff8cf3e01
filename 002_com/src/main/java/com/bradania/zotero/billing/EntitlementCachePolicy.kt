/*
 * Decides from cached server entries whether a Pro grant may still be trusted offline, and which
 * accounts a refresh should fetch. Each cache duration is given in seconds, turned into
 * milliseconds and capped by a constant before use. Both proHolds and isFresh also reject an entry
 * dated more than an hour ahead of now. accountsDue combines isFresh with a fifteen-minute
 * hold-off per account, taken from the last attempt time, so a refresh loop passes in its own
 * attempt map and clock.
 */
package com.bradania.zotero.billing

/**
 * Pure policy for the entitlement cache: when a cached verdict still holds,
 * and which accounts a refresh owes a fetch.
 */
object EntitlementCachePolicy {

    /** Upper bound on the offline grace a cached Pro verdict may hold for (30 days). */
    const val MAX_OFFLINE_GRACE_MILLIS: Long = 2_592_000_000L

    /** Upper bound on the cache TTL (24 hours). */
    const val MAX_FRESH_MILLIS: Long = 86_400_000L

    /**
     * How far a cached fetch may sit in the future before the policy stops
     * trusting its dating; absorbs ordinary device-clock drift.
     */
    const val FUTURE_FETCH_TOLERANCE_MILLIS: Long = 60 * 60 * 1_000L

    /** How long after an attempt an account is not fetched again. */
    const val RETRY_AFTER_FAILURE_MILLIS: Long = 15 * 60 * 1_000L

    /** The age of [entry] against [now]; negative when fetched in the future. */
    private fun age(entry: EntitlementServerCache.Entry, now: Long) = now - entry.fetchedAtMillis

    /**
     * Whether [entry]'s dating is believable: it may lie in the future by at
     * most [FUTURE_FETCH_TOLERANCE_MILLIS].
     */
    private fun plausiblyDated(entry: EntitlementServerCache.Entry, now: Long): Boolean =
        age(entry, now) >= -FUTURE_FETCH_TOLERANCE_MILLIS

    /**
     * Whether a cached Pro grant in [entry] still holds at [now]: the entry is
     * plausibly dated and no older than its offline grace, capped at
     * [MAX_OFFLINE_GRACE_MILLIS].
     */
    fun proHolds(entry: EntitlementServerCache.Entry, now: Long): Boolean {
        // A cached verdict of not owning Pro never holds, whatever its age. Example: a grace of
        // 3,000,000 seconds becomes 3,000,000,000 ms, which is capped to 2,592,000,000, so an
        // entry 31 days old fails.
        if (!entry.proOwned) return false
        // Seconds to millis before capping, so a server grace over 30 days still stops at the cap.
        val graceMillis = (entry.offlineGraceSeconds * 1_000)
            .coerceAtMost(MAX_OFFLINE_GRACE_MILLIS)
        // A fetch more than an hour in the future fails here even if its age would fit the grace.
        return plausiblyDated(entry, now) && age(entry, now) <= graceMillis
    }

    /**
     * Whether a cached [entry] is still within its fetched-at + TTL window at
     * [now], with the TTL capped at [MAX_FRESH_MILLIS]. No entry is never fresh.
     */
    fun isFresh(entry: EntitlementServerCache.Entry?, now: Long): Boolean {
        // For accountsDue this means an account with no cached entry is due, unless its last
        // attempt was under fifteen minutes ago.
        if (entry == null) return false
        // An entry with zero TTL is never fresh, since the age must be strictly below it.
        val ttlMillis = (entry.cacheTtlSeconds * 1_000).coerceAtMost(MAX_FRESH_MILLIS)
        // Strict bound: at exactly fetched-at plus TTL the entry is stale and due a fetch.
        return plausiblyDated(entry, now) && age(entry, now) < ttlMillis
    }

    /**
     * Whether an account may be fetched again given its last attempt.
     */
    private fun mayRetry(lastAttemptAt: Long?, now: Long): Boolean {
        // No recorded attempt means the account may be fetched at once. Example: an attempt 10
        // minutes ago gives 600,000 ms, which is inside the hold-off, so the result is false; an
        // attempt 20 minutes ago gives true.
        if (lastAttemptAt == null) return true
        // Negative when the attempt is dated after now, which falls outside the hold-off range
        // below.
        val sinceAttemptMillis = now - lastAttemptAt

        // Hold off within [0, RETRY_AFTER_FAILURE_MILLIS) of the last attempt;
        // an attempt dated in the future does not block.
        if (sinceAttemptMillis in 0..<RETRY_AFTER_FAILURE_MILLIS) return false

        // Fifteen minutes or more after an attempt, the account may be fetched again.
        return true
    }

    /**
     * The IDs that need a fetch: whose cached entry is missing or not fresh,
     * and that were not attempted too recently. Input order is preserved.
     */
    fun accountsDue(
        accounts: List<String>,
        entry: (String) -> EntitlementServerCache.Entry?,
        lastAttemptAt: Map<String, Long>,
        now: Long,
    ): List<String> =
        accounts.filter { !isFresh(entry(it), now) && mayRetry(lastAttemptAt[it], now) }
}
