package com.bradania.mendeley.library

import com.bradania.mendeley.util.millisFromIso

/**
 * When the foreground may spend a catalog fetch mid-session: only once both the last sync and the
 * last check lie at least this interval behind.
 */
object ForegroundCatalogCheck {
    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms.
     */
    const val FOREGROUND_CHECK_INTERVAL_MS: Long = 5 * 60 * 1_000L

    /** Whether the two clocks call for a fetch now: both barriers long enough behind us. */
    fun isDue(lastSyncedIso: String?, lastCheckAtMillis: Long?, nowMillis: Long): Boolean {
        // With no parseable last sync there is nothing to compare against, so no fetch.
        val synced = millisFromIso(lastSyncedIso) ?: return false
        if (nowMillis - synced < FOREGROUND_CHECK_INTERVAL_MS) return false
        // A missing check time counts as long enough ago, so the first check after a stale sync
        // fires.
        return lastCheckAtMillis == null || nowMillis - lastCheckAtMillis >= FOREGROUND_CHECK_INTERVAL_MS
    }
}
