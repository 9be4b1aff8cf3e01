package com.bradania.mendeley.sync

/**
 * Should this finished pass try again, and in what.
 *
 * The error is the primary criterion; without one, the pass's own push outcome decides.
 */
object SyncRetryPlan {

    /**
     * Public and separate from the ladder, though it has the same value as LONG_WAIT_SECONDS.
     */
    const val OFFLINE_FALLBACK_SECONDS = 300

    /** Pause lengths in seconds, by wait number; past the end it is [LONG_WAIT_SECONDS]. */
    private val WAIT_LADDER: List<Int> = listOf(5, 15, 30, 60, 120)

    /**
     * wait is 1-based: wait 1 gives 5 seconds, wait 5 gives 120, and wait 0, negatives or 6 and up
     * give 300.
     */
    fun waitSeconds(wait: Int): Int = WAIT_LADDER.getOrNull(wait - 1) ?: LONG_WAIT_SECONDS

    /** How many rungs of the ladder there are. */
    val LADDER_WAITS: Int get() = WAIT_LADDER.size

    private const val LONG_WAIT_SECONDS = 300

    enum class Verdict {
        /** Nothing left on this device. */
        SETTLED,

        /** Something is pending; run again now. */
        RETRY,

        /** Wait before trying again. */
        WAIT,

        /** Every failure was permanent. Another attempt changes nothing. */
        REJECTED,
    }

    /**
     * [linePushFailures] is the number of failed line pushes in this pass. When at least as
     * many lines failed as there were transient push failures, the pass made no progress
     * and waits; otherwise it retries.
     */
    fun verdict(
        threw: Boolean,
        pushFailures: Int,
        permanentFailures: Int,
        hasPendingWork: Boolean,
        failure: SyncFailureKind? = null,
        linePushFailures: Int = 0,
    ): Verdict {
        // A thrown pass ignores the push counts entirely.
        if (threw) {
            // Offline and unreachable failures wait; a cancelled run only retries if work
            // is left; anything else retries.
            return when (failure) {
                SyncFailureKind.OFFLINE, SyncFailureKind.UNREACHABLE -> Verdict.WAIT
                SyncFailureKind.CANCELLED -> if (hasPendingWork) Verdict.RETRY else Verdict.SETTLED
                SyncFailureKind.OTHER, null -> Verdict.RETRY
            }
        }
        // Example: 5 push failures with 2 permanent leaves 3 transient; 3 or more failed lines
        // means WAIT, 2 or fewer means RETRY.
        val transient = pushFailures - permanentFailures
        if (transient > 0) {
            return if (linePushFailures >= transient) Verdict.WAIT else Verdict.RETRY
        }
        // Reached only when no push failure was transient, so every failure here was permanent.
        if (permanentFailures > 0) return Verdict.REJECTED
        return if (hasPendingWork) Verdict.RETRY else Verdict.SETTLED
    }
}
