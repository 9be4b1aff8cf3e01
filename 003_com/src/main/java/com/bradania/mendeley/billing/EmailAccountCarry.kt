package com.bradania.mendeley.billing

/**
 * Pure decisions for carrying an email account's entitlements over to a
 * library account, split out as plain values so they are JVM-testable.
 */
object EmailAccountCarry {

    /**
     * The source tag the backend records for a Pro grant from Paddle; the only
     * source that is shared with the library account.
     */
    const val PADDLE = "paddle"

    /** Trial starts within one second count as the same trial. */
    private const val SAME_TRIAL_MILLIS = 1_000L

    /** True when [email] has a Paddle grant [library] lacks. */
    fun sharesPurchase(
        email: EntitlementServerCache.Entry,
        library: EntitlementServerCache.Entry,
    ): Boolean = email.proOwned && email.proSource == PADDLE && !library.proOwned

    /**
     * Earliest trial start across the two accounts, or null when neither
     * ever ran one.
     */
    fun trialStart(
        email: EntitlementServerCache.Entry,
        library: EntitlementServerCache.Entry,
    ): Long? = listOfNotNull(
        email.trialStartedAtMillis,
        library.trialStartedAtMillis,
    ).minOrNull()

    /**
     * True when [earliestMillis] is more than [SAME_TRIAL_MILLIS] earlier than
     * [startMillis], or [startMillis] is absent.
     */
    fun trialIsBehind(startMillis: Long?, earliestMillis: Long): Boolean =
        startMillis == null || startMillis - earliestMillis > SAME_TRIAL_MILLIS
}
