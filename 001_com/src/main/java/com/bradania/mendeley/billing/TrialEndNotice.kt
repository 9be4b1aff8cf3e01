package com.bradania.mendeley.billing

import com.bradania.mendeley.observability.Analytics
import kotlin.math.abs

/**
 * The trial-end notice: a warning due [DAYS_BEFORE] days before the 14-day trial ends, and
 * the expiry wall raised after it ended.
 */
internal object TrialEndNotice {

    /** Warn this many days before the trial ends. */
    const val DAYS_BEFORE = 2

    /** The expiry wall is only raised within this many days after the trial ended. */
    const val EXPIRY_WALL_WINDOW_DAYS = 30

    /** A wall already shown for a trial start within this many days counts as the same trial. */
    const val SAME_TRIAL_TOLERANCE_DAYS = 7

    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /** Length of the trial. */
    private const val TRIAL_MS = 14 * DAY_MS

    /** The instant the warning becomes due: [DAYS_BEFORE] days before the end. */
    fun dueAt(trialStartedAt: Long): Long =
        trialStartedAt + TRIAL_MS - DAYS_BEFORE * DAY_MS

    /**
     * An active trial inside its final [DAYS_BEFORE] days.
     */
    fun endingSoon(e: Entitlements): Boolean {
        val start = e.trialStartedAt ?: return false
        // With a start at day 0 the warning is due from day 12, and lasts while the trial stays
        // active.
        return e.isTrialActive && e.now >= dueAt(start)
    }

    /**
     * Should the expiry wall be raised? Only for a settled, expired trial that ended within
     * [EXPIRY_WALL_WINDOW_DAYS], and only if no wall was shown for the same trial ([shownFor]
     * holds the trial start the wall was last shown for).
     */
    fun raisesExpiryWall(
        e: Entitlements,
        shownFor: Long?,
        settled: Boolean,
    ): Boolean {
        val start = e.trialStartedAt ?: return false
        if (settled && e.state == Entitlements.State.TrialExpired) {
            // Negative while the trial still runs; with a start at day 0 the end is day 14, so a
            // check at day 20 gives 6 days.
            val sinceEnd = e.now - (start + TRIAL_MS)
            // The range is inclusive at both ends: exactly the end instant and exactly 30 days
            // after it both pass.
            if (sinceEnd !in 0L..EXPIRY_WALL_WINDOW_DAYS * DAY_MS) return false
            // Starts closer than 7 days to the recorded one count as the same trial; a start 7 or
            // more days away, either direction, raises the wall again.
            return shownFor == null || abs(shownFor - start) >= SAME_TRIAL_TOLERANCE_DAYS * DAY_MS
        }
        return false
    }

    /**
     * The chip's gate: trial ending soon, or the plain banner.
     */
    fun chipGate(e: Entitlements): Analytics.PaywallGate =
        if (endingSoon(e)) Analytics.PaywallGate.TRIAL_ENDING else Analytics.PaywallGate.BANNER
}
