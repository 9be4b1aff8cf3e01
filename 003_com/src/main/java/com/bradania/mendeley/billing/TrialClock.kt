package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the furthest clock time observed so far and reports when the device clock
 * has been set back past it. Also caches the last known Pro entitlement.
 */
object TrialClock {
    private const val PREFS = "billing"
    private const val KEY_MAX_OBSERVED = "maxObservedMillis"
    private const val KEY_CACHED_PRO = "cachedOwnsPro"

    /** A clock set back by no more than this is not treated as a rollback. */
    private const val ROLLBACK_TOLERANCE_MILLIS = 60L * 60L * 1000L

    /**
     * Null until init runs; every method then does nothing and reads report defaults.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    class Reading(
        /** The time passed to [observe], in milliseconds. */
        val now: Long,
        /** True when the device clock is set noticeably before the furthest time
         *  previously observed. */
        val wasRolledBack: Boolean,
    )

    /**
     * Reads the clock and records the high-water mark when [now] is later than any
     * time observed before.
     */
    fun observe(now: Long = System.currentTimeMillis()): Reading {
        val p = prefs
        /**
         * A stored zero counts as no record, so a fresh install never reports a rollback.
         */
        val previousMax = p?.getLong(KEY_MAX_OBSERVED, 0L)?.takeIf { it > 0L }
        /**
         * One hour of tolerance: with a stored max of 10:00, a clock at 9:30 is not a rollback but
         * 8:59 is.
         */
        val rolledBack = previousMax != null && now < previousMax - ROLLBACK_TOLERANCE_MILLIS
        /**
         * The mark only moves forward, so a rolled-back reading never lowers it.
         */
        if (p != null && (previousMax == null || now > previousMax)) {
            p.edit().putLong(KEY_MAX_OBSERVED, now).apply()
        }
        return Reading(now, rolledBack)
    }

    fun cache(ownsPro: Boolean) {
        prefs?.edit()?.putBoolean(KEY_CACHED_PRO, ownsPro)?.apply()
    }

    /** The last cached entitlement; false when nothing has been cached. */
    fun getCachedOwnsPro(): Boolean = prefs?.getBoolean(KEY_CACHED_PRO, false) ?: false

    /** Clears the recorded high-water mark and the cached entitlement. */
    fun reset() {
        prefs?.edit()?.remove(KEY_MAX_OBSERVED)?.remove(KEY_CACHED_PRO)?.apply()
    }
}
