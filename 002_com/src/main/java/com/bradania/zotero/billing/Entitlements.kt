/*
 * Derives one purchase state from ownership, the trial start and a clock-rollback flag, checked in
 * a fixed order. Ownership wins over everything, and a trial that never started stays available
 * even after a rollback. A started trial ends at its start plus 14 days, or at once on a rollback.
 * Example: a trial started at 0 with now at 13 days gives TrialActive(1,209,600,000).
 */
package com.bradania.zotero.billing

/**
 * What the user may use right now, reduced from the licence, the server cache
 * and the trial clock (see BillingStore.resolve). All times are epoch
 * milliseconds; the trial runs 14 days from [trialStartedAt].
 */
data class Entitlements(
    val trialStartedAt: Long? = null,
    val ownsPro: Boolean = false,
    /** The trial clock saw the device time moved back: the trial no longer counts. */
    val clockRolledBack: Boolean = false,
    val now: Long = System.currentTimeMillis(),
    val signedIn: Boolean = false,
) {
    sealed class State {
        data object Purchased : State()
        data object TrialAvailable : State()
        data class TrialActive(val endsAt: Long) : State()
        data object TrialExpired : State()
    }

    val state: State
        get() {
            if (ownsPro) return State.Purchased
            val started = trialStartedAt ?: return State.TrialAvailable
            if (clockRolledBack) return State.TrialExpired
            val endsAt = started + TRIAL_MILLIS
            return if (now < endsAt) State.TrialActive(endsAt) else State.TrialExpired
        }

    val isTrialActive: Boolean get() = state is State.TrialActive

    /** Pro features open: bought, or inside a running trial. */
    val isUnlocked: Boolean get() = state == State.Purchased || isTrialActive

    companion object {
        /**
         * This is 14 days of 86,400,000 ms each, 1,209,600,000 ms in all.
         */
        const val TRIAL_MILLIS: Long = 14 * 86_400_000L
    }
}
