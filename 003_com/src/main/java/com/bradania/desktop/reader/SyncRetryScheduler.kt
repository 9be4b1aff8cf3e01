package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.sync.SyncFailureKind
import com.bradania.mendeley.sync.SyncRetryPlan
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Retries syncing the reader's local edits to Mendeley after a failed pass.
 * Honours the pure plan in [SyncRetryPlan] and pairs the retry ladder with
 * network watching: the moment the machine comes back online, pending edits
 * are offered again.
 */
class SyncRetryScheduler(
    private val scope: CoroutineScope,
    private val online: OnlineProbe? = OnlineProbe.Interfaces,
    private val fire: () -> Unit,
) {
    fun interface OnlineProbe {
        fun isOnline(): Boolean

        companion object {
            // Online means some up, non-loopback, non-virtual interface has a
            // non-loopback, non-link-local address; a failing lookup counts as online.
            val Interfaces = OnlineProbe {
                // Any exception from the interface lookup falls back to true, so a failed probe
                // never holds retries back.
                runCatching {
                    NetworkInterface.getNetworkInterfaces().asSequence().any { nif ->
                        nif.isUp && !nif.isLoopback && !nif.isVirtual &&
                            nif.inetAddresses.asSequence()
                                .any { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                    }
                }.getOrDefault(true)
            }
        }
    }

    data class Status(
        val delaySeconds: Int,
        val attempt: Int,
        val max: Int,
        val paused: Boolean = false,
    )

    var status by mutableStateOf<Status?>(null)
        private set

    /** How many consecutive attempts have been scheduled. */
    val attempt: Int get() = attemptCount
    val waits: Int get() = waitCount
    val isScheduled: Boolean get() = retryJob?.isActive == true
    val isWaiting: Boolean get() = waitJob?.isActive == true

    private var attemptCount = 0
    private var waitCount = 0
    private var retryJob: Job? = null
    private var watchJob: Job? = null
    private var waitJob: Job? = null
    private var closed = false

    fun noteOutcome(
        threw: Boolean,
        pushFailures: Int,
        hasPendingWork: Boolean,
        failure: SyncFailureKind? = null,
        linePushFailures: Int = 0,
    ) {
        if (closed) return
        // With nothing pending, all backoff and network watching is dropped, whatever the failure
        // was.
        if (!hasPendingWork) {
            reset()
            return
        }
        when (
            SyncRetryPlan.verdict(
                threw = threw,
                pushFailures = pushFailures,
                permanentFailures = 0,
                hasPendingWork = hasPendingWork,
                failure = failure,
                linePushFailures = linePushFailures,
            )
        ) {
            // Any other verdict climbs the backoff ladder. Attempts are counted separately from
            // waits.
            SyncRetryPlan.Verdict.WAIT -> waitForTheLine()
            else -> schedule()
        }
    }

    fun reset() {
        attemptCount = 0
        waitCount = 0
        retryJob?.cancel()
        retryJob = null
        watchJob?.cancel()
        watchJob = null
        status = null
    }

    private fun schedule() {
        retryJob?.cancel()
        watchNetwork()
        // Once the budget is spent no timer is armed and the status is shown paused. The network
        // watcher started above stays on, so only a reconnect or a fresh reset resumes retries.
        if (attemptCount >= MAX_ATTEMPTS) {
            status = Status(delaySeconds = 0, attempt = attemptCount, max = MAX_ATTEMPTS, paused = true)
            return
        }
        attemptCount += 1
        val seconds = delaySeconds(attemptCount)
        status = Status(seconds, attemptCount, MAX_ATTEMPTS)
        retryJob = scope.launch {
            delay(seconds * 1000L)
            fireNow()
        }
    }

    /**
     * Honours the plan's "wait for the line" branch. While [online] reads offline
     * a long 300-second timer is armed; otherwise the plan's wait for the next
     * round is used. Either way the timer ends by firing again.
     */
    private fun waitForTheLine() {
        retryJob?.cancel()
        retryJob = null
        status = null
        watchNetwork()
        // The offline branch leaves waitCount unchanged, so time spent offline does not lengthen
        // the plan's later waits.
        val wait = if (online != null && !online.isOnline()) {
            300
        } else {
            waitCount += 1
            SyncRetryPlan.waitSeconds(waitCount)
        }
        // The wait job also occupies the retry slot, so cancelling the retry stops it.
        waitJob = scope.launch {
            delay(wait * 1000L)
            fireNow()
        }
        // Storing the wait job as the retry job makes reset, close and the next schedule cancel it
        // too.
        retryJob = waitJob
    }

    private fun watchNetwork() {
        val probe = online ?: return
        // One watcher at a time; an offline-to-online edge fires at once with a fresh budget.
        if (watchJob?.isActive == true) return
        watchJob = scope.launch {
            var wasOnline: Boolean? = null
            while (isActive) {
                val now = probe.isOnline()
                // The first poll only records the state (wasOnline starts null), so starting a
                // watcher never fires by itself. Only a real offline-to-online change does.
                if (wasOnline == false && now) {
                    // A reconnect clears both counters, so the next ladder starts again at 1
                    // second.
                    attemptCount = 0
                    waitCount = 0
                    fireNow()
                }
                wasOnline = now
                delay(NETWORK_POLL_MILLIS)
            }
        }
    }

    private fun fireNow() {
        // A watcher or timer that outlives close() is stopped here before it can call fire().
        if (closed) return
        // This runs inside the retry coroutine itself. Cancelling it here does not stop fire(),
        // because nothing suspends after it.
        retryJob?.cancel()
        retryJob = null
        status = null
        fire()
    }

    fun close() {
        closed = true
        retryJob?.cancel()
        watchJob?.cancel()
        status = null
    }

    companion object {
        const val MAX_ATTEMPTS = 8
        const val NETWORK_POLL_MILLIS = 5_000L

        /**
         * Attempt 1 waits 1s, doubling to 32s at attempt 6; attempt 7 would be 64s and is capped
         * at 60. The shift is clamped so attempts at or below 1 give 1s and large attempts cannot
         * overflow.
         */
        fun delaySeconds(attempt: Int): Int = minOf(60, 1 shl (attempt - 1).coerceIn(0, 6))
    }
}
