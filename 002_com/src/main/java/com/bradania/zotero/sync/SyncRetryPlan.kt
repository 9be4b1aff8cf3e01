package com.bradania.zotero.sync

/**
 * How a pass reacts to what its steps reported.
 */
internal object SyncRetryPlan {
    /**
     * SETTLED is a pass that touched everything it meant to, RETRY one that has work a
     * failure held back, WAIT one that failed on something waiting clears, and REJECTED
     * one the server answered about, which no repetition clears.
     */
    enum class Verdict { SETTLED, RETRY, WAIT, REJECTED }

    /**
     * @param threw the pass died before it could say how its work went.
     * @param pushFailures pushes that failed this pass.
     * @param permanentFailures the share of those that repeating will not fix.
     * @param hasPendingWork work is still waiting to be done.
     */
    fun verdict(
        threw: Boolean,
        pushFailures: Int,
        permanentFailures: Int,
        hasPendingWork: Boolean,
        /** How the pass failed, if it threw. */
        failure: SyncFailureKind? = null,
        /** The share of [pushFailures] that went through the waiting line. */
        linePushFailures: Int = 0,
    ): Verdict = when {
        // lineOffline is passed as false because only whether to wait matters here, not which
        // kind.
        behindTheLine(
            threw = threw,
            failure = failure,
            pushFailures = pushFailures,
            permanentFailures = permanentFailures,
            linePushFailures = linePushFailures,
            lineOffline = false,
        ) != null -> Verdict.WAIT

        // A thrown pass that is not waiting is retried unless it was cancelled with nothing
        // pending.
        threw -> when (failure) {
            // A cancelled pass is only repeated when work is still pending.
            SyncFailureKind.CANCELLED -> when (hasPendingWork) {
                true -> Verdict.RETRY

                else -> Verdict.SETTLED
            }

            else -> Verdict.RETRY
        }

        // Retryable failures are the total minus the permanent ones; any left over means retry.
        // For example, 3 failures with 1 permanent leaves 2.
        pushFailures - permanentFailures > 0 -> Verdict.RETRY

        // Only permanent failures remain, so repeating will not help.
        permanentFailures > 0 -> Verdict.REJECTED

        hasPendingWork -> Verdict.RETRY

        else -> Verdict.SETTLED
    }

    /**
     * The failure kind the pass should wait on, or null when it should not wait.
     * Offline and unreachable both mean waiting; the kind only names the cause.
     */
    fun behindTheLine(
        threw: Boolean,
        failure: SyncFailureKind?,
        pushFailures: Int,
        permanentFailures: Int,
        linePushFailures: Int,
        lineOffline: Boolean,
    ): SyncFailureKind? = when {
        // A pass that threw waits only on failures that clear on their own.
        threw -> failure?.takeIf { it.clearsOnItsOwn }

        // Otherwise wait only when every retryable push failure went through the line.
        pushFailures - permanentFailures > 0 && linePushFailures >= pushFailures - permanentFailures ->
            when (lineOffline) {
                // With lineOffline true the kind is OFFLINE, otherwise UNREACHABLE. For example, 4
                // failures with 1 permanent and 3 through the line means waiting.
                true -> SyncFailureKind.OFFLINE

                else -> SyncFailureKind.UNREACHABLE
            }

        else -> null
    }

    /**
     * How long one retry waits, in seconds: doubling from one second per [attempt],
     * capped at 60.
     */
    fun delaySeconds(attempt: Int): Int = minOf(60, 1 shl (attempt - 1).coerceIn(0, 6))

    /** The most attempts a retry makes. */
    const val MAX_ATTEMPTS = 8

    /** Number of steps in the wait ladder. */
    val LADDER_WAITS: Int get() = WAIT_LADDER.size

    /** Seconds of the [wait]th wait; past the ladder, the long wait. */
    fun waitSeconds(wait: Int): Int = WAIT_LADDER.getOrNull(wait - 1) ?: LONG_WAIT_SECONDS

    /**
     * The position in the list is the wait number minus one. For example, wait 3 is 30 seconds,
     * and wait 6 or later is 300.
     */
    private val WAIT_LADDER = listOf(5, 15, 30, 60, 120)

    /** The wait once the ladder has run out. */
    private const val LONG_WAIT_SECONDS = 5 * 60

    /** The fallback wait while the device is offline, in seconds. */
    const val OFFLINE_FALLBACK_SECONDS = LONG_WAIT_SECONDS

    /** A retry's delay, its attempt number and cap, and whether it is paused. */
    data class RetryStatus(val delaySeconds: Int, val attempt: Int, val max: Int, val paused: Boolean = false)
}
