package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

/**
 * Carrying a paid Pro entitlement the email account bought to the library's own account.
 *
 * Both accounts' entries come from [EntitlementServerCache].
 */
internal object EmailAccountCarry {
    /** The Paddle source string of a purchase. */
    const val PADDLE = "paddle"

    /** The window of trial starts that count as one. */
    private const val SAME_TRIAL_MILLIS = 1_000L

    /** Whether the email account owns Pro through a Paddle purchase the library account does not own. */
    fun sharesPurchase(email: EntitlementServerCache.Entry, library: EntitlementServerCache.Entry): Boolean =
        email.proOwned && email.proSource == PADDLE && !library.proOwned

    /** The earlier of the two accounts' trial starts, or null when neither has one. */
    fun trialStart(email: EntitlementServerCache.Entry, library: EntitlementServerCache.Entry): Long? =
        listOfNotNull(email.trialStartedAtMillis, library.trialStartedAtMillis).minOrNull()

    /**
     * Whether a trial that began at [startMillis] is missing or started more than
     * [SAME_TRIAL_MILLIS] after [earliestMillis].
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
