package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

import kotlin.math.abs

/**
 * Timing for the trial-end reminder: warn ahead of the end of the 14-day
 * trial anchored at [Entitlements.trialStartedAt], and decide when the
 * trial-expired wall is raised. All times are epoch milliseconds.
 */
internal object TrialEndNotice {
    /** Warn this many days before the trial window closes. */
    const val DAYS_BEFORE: Int = 2
    /** How many days past the trial's end the expiry wall may still be raised. */
    const val EXPIRY_WALL_WINDOW_DAYS: Int = 30
    /** How close two trial start times must sit to count as the same trial
     *  a shown wall was for. */
    const val SAME_TRIAL_TOLERANCE_DAYS: Int = 7

    /** When the warning begins: `trialStartedAt` + 14 days − [DAYS_BEFORE] days. */
    fun dueAt(trialStartedAt: Long): Long =
        trialStartedAt + 14 * 86_400_000L - DAYS_BEFORE * 86_400_000L

    /** The trial is active and inside its warning window, judged at `now`. */
    fun endingSoon(e: Entitlements): Boolean {
        val started = e.trialStartedAt ?: return false
        // With a start at 0, the warning begins at 12 days, which is 1,036,800,000 ms.
        return e.isTrialActive && e.now >= dueAt(started)
    }

    /**
     * Whether the trial-expired wall should be raised: only when [settled],
     * in the trial-expired state, within [EXPIRY_WALL_WINDOW_DAYS] after the
     * trial ended, and not already shown for this trial (a [shownFor] start
     * within [SAME_TRIAL_TOLERANCE_DAYS] of the current one counts as shown).
     */
    fun raisesExpiryWall(e: Entitlements, shownFor: Long?, settled: Boolean): Boolean {
        val started = e.trialStartedAt ?: return false
        if (!settled || e.state != Entitlements.State.TrialExpired) return false
        // The end is start plus 14 days; with a start at 0, now at 20 days gives sinceEnd of 6
        // days, inside the 30-day window.
        val sinceEnd = e.now - (started + 14 * 86_400_000L)
        // The range is inclusive at both ends, so exactly at the trial end and exactly 30 days
        // later both still qualify; a negative value means the trial has not ended.
        if (sinceEnd !in 0L..EXPIRY_WALL_WINDOW_DAYS * 86_400_000L) return false
        // Starts less than 7 days apart count as the same trial, so a slightly shifted start time
        // does not raise the wall a second time.
        return shownFor == null ||
            abs(shownFor - started) >= SAME_TRIAL_TOLERANCE_DAYS * 86_400_000L
    }

    /** The trial-ending chip while [endingSoon], the neutral banner otherwise. */
    fun chipGate(e: Entitlements): Analytics.PaywallGate =
        if (endingSoon(e)) Analytics.PaywallGate.TRIAL_ENDING
        else Analytics.PaywallGate.BANNER
}
