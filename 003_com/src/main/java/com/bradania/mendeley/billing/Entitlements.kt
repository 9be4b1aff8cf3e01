package com.bradania.mendeley.billing

/**
 * What the user is entitled to at one instant, reduced from the trial start, the Pro
 * licences and the trial clock.
 *
 * @param trialStartedAt When the trial started, or null when it was never started.
 * @param ownsPro Whether a licence or a cached server answer grants Pro.
 * @param wasRolledBack Whether the device clock was set back past the furthest time observed;
 *  a trial is then not honoured, since its remaining time cannot be trusted.
 * @param now The clock time the entitlements were read at.
 */
class Entitlements(
    val trialStartedAt: Long? = null,
    val ownsPro: Boolean = false,
    val wasRolledBack: Boolean = false,
    val now: Long = 0L,
) {
    sealed class State {
        /** No trial was ever started. */
        data object TrialAvailable : State()

        /** A running trial with [daysRemaining] days left, counting today. */
        data class TrialActive(val daysRemaining: Int) : State()

        /** The trial ran out, or the clock was set back during it. */
        data object TrialExpired : State()

        /** Pro is owned. */
        data object Purchased : State()
    }

    val state: State = when {
        ownsPro -> State.Purchased
        trialStartedAt == null -> State.TrialAvailable
        wasRolledBack -> State.TrialExpired
        else -> {
            // A start slightly ahead of this clock (another device's) counts as just started.
            val elapsed = (now - trialStartedAt).coerceAtLeast(0L)
            if (elapsed >= TRIAL_MS) State.TrialExpired
            else State.TrialActive(((TRIAL_MS - elapsed + DAY_MS - 1) / DAY_MS).toInt())
        }
    }

    val isTrialActive: Boolean get() = state is State.TrialActive

    /** The paid surfaces are open: Pro is owned or a trial runs. */
    val isUnlocked: Boolean get() = state == State.Purchased || state is State.TrialActive

    /** The same as [isUnlocked], for callers that ask it as a call. */
    @JvmName("unlocked")
    fun isUnlocked(): Boolean = isUnlocked

    override fun toString(): String = "Entitlements($state)"

    companion object {
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        /** Length of the trial: 14 days. */
        private const val TRIAL_MS = 14 * DAY_MS
    }
}
