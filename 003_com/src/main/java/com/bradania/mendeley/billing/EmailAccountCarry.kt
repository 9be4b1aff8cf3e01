package com.bradania.mendeley.billing

import com.bradania.mendeley.observability.Analytics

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

    /**
     * The trial claims for the accounts not in [skip] whose trial start lags behind the earliest
     * one; each claim carries that earliest start.
     */
    fun trialClaims(
        emailId: String,
        email: EntitlementServerCache.Entry,
        libraryId: String,
        library: EntitlementServerCache.Entry,
        skip: Set<String> = emptySet(),
    ): List<TrialClaim> {
        // With no trial start on either account there is nothing to align, so no claims go out.
        val earliest = trialStart(email, library) ?: return emptyList()
        // An account within one second of the earliest start counts as the same trial; a missing
        // start always lags.
        return listOf(emailId to email.trialStartedAtMillis, libraryId to library.trialStartedAtMillis)
            .filter { (id, start) -> id !in skip && trialIsBehind(start, earliest) }
            .map { (id, _) -> TrialClaim(id, earliest) }
    }

    /** One trial claim: the account it is for and the instant granted as its start. */
    class TrialClaim(
        val accountId: String,
        val startMillis: Long,
    )

    /**
     * Remembers refused carries and holds back retries for a while after a failure.
     *
     * Not thread-safe.
     */
    class Ledger {
        /**
         * Neither field is guarded; callers must keep all use on one thread.
         */
        private val refusals = HashSet<String>()
        /**
         * Null means no wait is pending and carries may go out.
         */
        private var retryAfter: Long? = null

        /** Whether a carry may go out: forced, or not within a failure's waiting time. */
        fun mayCarry(
            force: Boolean,
            now: Long,
        ): Boolean = force || retryAfter?.let { now >= it } != false

        /** Whether this carry has been refused for this pair and account. */
        fun wasRefused(
            what: Analytics.EmailCarried,
            pair: String,
            accountId: String,
        ): Boolean = key(what, pair, accountId) in refusals

        /**
         * A refusal is remembered for the process lifetime until forget is called, so that exact
         * carry is never retried on its own.
         */
        fun refused(
            what: Analytics.EmailCarried,
            pair: String,
            accountId: String,
        ) {
            refusals += key(what, pair, accountId)
        }

        /**
         * A failure holds back unforced carries for fifteen minutes: failing at 0 allows the next
         * at 900000.
         */
        fun failed(now: Long) {
            retryAfter = now + RETRY_MILLIS
        }

        /**
         * A successful carry lifts the wait at once.
         */
        fun carried() {
            retryAfter = null
        }

        /** Clears all refusals and the retry wait. */
        fun forget() {
            refusals.clear()
            retryAfter = null
        }

        /**
         * The key joins the wire name, the pair and the account, so one refusal blocks only that
         * combination.
         */
        private fun key(
            what: Analytics.EmailCarried,
            pair: String,
            accountId: String,
        ) = "${what.wire} $pair>$accountId"

        companion object {
            /** How long to wait after a failed carry before trying again. */
            const val RETRY_MILLIS = 15 * 60_000L
        }
    }
}
