package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Local-only trial anchor: supplies a trusted `now`, caches ownership and remembers when the
 * trial started.
 */
object TrialClock {

    /**
     * All keys live in one private preferences file, so reset clears every anchor together.
     */
    private const val PREFS = "billing"
    private const val KEY_MAX_OBSERVED = "maxObservedMillis"
    private const val KEY_CACHED_PRO = "cachedOwnsPro"
    private const val KEY_TRIAL_STARTED = "trialStartedAtMillis"

    /**
     * Null until init runs; until then reads return defaults and nothing is persisted.
     */
    private var prefs: SharedPreferences? = null

    /** Call before observe/cache. Idempotent. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Returns wall-clock now and monotonically advances the stored max-observed timestamp. Flags a
     * rollback when now is more than the tolerance behind the stored maximum.
     */
    fun observe(now: Long = System.currentTimeMillis()): Reading {
        val p = prefs
        // A stored 0 means nothing observed yet, so it maps to null and can never flag a rollback.
        val lastObserved = p?.getLong(KEY_MAX_OBSERVED, 0L)?.takeIf { it > 0L }
        // Example: with a stored max of 10,000,000, a now below 6,400,000 is flagged; 7,000,000
        // falls within the one-hour tolerance.
        val rolledBack = lastObserved != null && now < lastObserved - ROLLBACK_TOLERANCE_MILLIS
        // Only a strictly later now is written, so the stored maximum never decreases, even on a
        // flagged rollback.
        if (p != null && (lastObserved == null || now > lastObserved)) {
            p.edit { putLong(KEY_MAX_OBSERVED, now) }
        }
        return Reading(now = now, wasRolledBack = rolledBack)
    }

    /** Remembers the last known ownership state. */
    fun cache(ownsPro: Boolean) {
        prefs?.edit()?.putBoolean(KEY_CACHED_PRO, ownsPro)?.apply()
    }

    val cachedOwnsPro: Boolean
        get() = prefs?.getBoolean(KEY_CACHED_PRO, false) ?: false

    /**
     * The persisted trial-start instant, or null when the trial has never started. Set once by
     * `startTrial`.
     */
    val trialStartedAt: Long?
        get() = prefs?.getLong(KEY_TRIAL_STARTED, 0L)?.takeIf { it > 0L }

    fun startTrial(now: Long = System.currentTimeMillis()): Long {
        // An existing start always wins, so repeated calls return the same instant.
        trialStartedAt?.let { return it }
        // Without init the start is not persisted and now is returned unchanged.
        val p = prefs ?: return now
        // The later of now and the max observed time, so a rolled-back clock can't move it back.
        val seed = maxOf(now, p.getLong(KEY_MAX_OBSERVED, 0L))
        // commit(): synchronous once-write of the trial anchor.
        p.edit(commit = true) { putLong(KEY_TRIAL_STARTED, seed) }
        return seed
    }

    /** Clear all persisted trial/billing anchors. */
    fun reset() {
        prefs?.edit {
            remove(KEY_MAX_OBSERVED)
            remove(KEY_CACHED_PRO)
            remove(KEY_TRIAL_STARTED)
        }
    }

    class Reading(val now: Long, val wasRolledBack: Boolean)

    private const val ROLLBACK_TOLERANCE_MILLIS = 3_600_000L // 1 h
}
