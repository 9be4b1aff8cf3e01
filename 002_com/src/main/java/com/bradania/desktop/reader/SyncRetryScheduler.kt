package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopNetwork
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.sync.SyncRetryPlan
import com.bradania.zotero.ui.singletonStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Re-fires a failed sync once its backoff delay elapses, up to a capped number of
// attempts. One coroutine per scheduled attempt, cancelled by the next outcome or by
// close; the retry plan itself knows nothing about time.
//
// While the probe reports no connection, a queue-head wait does not count a wait: it
// parks for a fixed 300 seconds, and the network watcher fires early once the
// connection returns.
class SyncRetryScheduler(
    private val scope: CoroutineScope,
    // Null never watches the network; the default is [OnlineProbe.interfaces].
    private val online: OnlineProbe? = OnlineProbe.interfaces,
    private val fire: () -> Unit,
) {
    private var retryJob: Job? = null
    private var watchJob: Job? = null
    private var closed = false
    var attempt: Int = 0
        private set
    // The queue-head waits taken since the last reset — a counter of its own, apart
    // from the retry attempts.
    var waits: Int = 0
        private set
    internal var status: SyncRetryPlan.RetryStatus? by singletonStateOf(null)
        private set

    // A queue-head wait is running, as opposed to a scheduled retry.
    val isWaiting: Boolean
        get() = waitJob?.isActive == true
    private var waitJob: Job? = null

    val isScheduled: Boolean get() = retryJob?.isActive == true

    // Feeds the outcome of a sync run to the retry plan; retries and waits only
    // happen while work is still pending.
    fun noteOutcome(
        threw: Boolean,
        pushFailures: Int,
        hasPendingWork: Boolean,
        permanentFailures: Int = 0,
        failure: SyncFailureKind? = null,
        linePushFailures: Int = 0,
    ) {
        if (closed) return
        // The plan decides from the failure counts alone, and the pending-work check runs only
        // after that. A RETRY or WAIT verdict with nothing pending still resets the streak.
        when (SyncRetryPlan.verdict(threw, pushFailures, permanentFailures, hasPendingWork, failure, linePushFailures)) {
            SyncRetryPlan.Verdict.RETRY -> if (hasPendingWork) schedule() else reset()
            SyncRetryPlan.Verdict.WAIT -> if (hasPendingWork) waitForTheLine() else reset()
            SyncRetryPlan.Verdict.SETTLED, SyncRetryPlan.Verdict.REJECTED -> reset()
        }
    }

    // Progress, success, or nothing pending: forget the streak.
    fun reset() {
        attempt = 0
        waits = 0
        retryJob?.cancel()
        retryJob = null
        watchJob?.cancel()
        watchJob = null
        status = null
    }

    private fun schedule() {
        retryJob?.cancel()
        watchNetwork()
        // The cap is 8 attempts. Once capped, no countdown is launched and the status reports a
        // delay of 0. After that only the network watcher or an outside fireNow can trigger a
        // sync, until reset clears the count.
        if (attempt >= 8) {
            status = SyncRetryPlan.RetryStatus(0, attempt, 8, paused = true)
            return
        }
        // The increment comes before the delay lookup, so the first retry uses delaySeconds(1).
        attempt++
        val delaySeconds = SyncRetryPlan.delaySeconds(attempt)
        status = SyncRetryPlan.RetryStatus(delaySeconds, attempt, 8)
        retryJob = scope.launch {
            // The delay is in seconds and is converted to milliseconds, so 30 becomes 30000.
            delay(delaySeconds * 1000L)
            fireNow()
        }
    }

    // The queue head is being served: wait out another turn rather than count an
    // attempt. The wait length comes from SyncRetryPlan.waitSeconds and clears no status.
    private fun waitForTheLine() {
        retryJob?.cancel()
        retryJob = null
        status = null
        watchNetwork()
        // While offline, park for a fixed time instead of counting a wait.
        val secs = if (online?.isOnline() == false) 300
        else SyncRetryPlan.waitSeconds(++waits)
        val job = scope.launch {
            delay(secs * 1000L)
            fireNow()
        }
        waitJob = job
        // The wait is also stored as retryJob, so reset, fireNow and the next schedule cancel it
        // through the same field.
        retryJob = job
    }

    // Polls the probe while a retry or wait is pending. Started in [schedule] before
    // the cap check: exhaustion stops attempting, not noticing that reachability
    // returned. Cancelled by reset or close.
    private fun watchNetwork() {
        val probe = online ?: return
        // Only one watcher runs at a time. Later calls reuse the running one.
        if (watchJob?.isActive == true) return
        watchJob = scope.launch {
            // The starting state is recorded first. Being online already at start never fires;
            // only a change from offline to online does.
            var wasOnline = probe.isOnline()
            while (true) {
                delay(NETWORK_POLL_MILLIS)
                val nowOnline = probe.isOnline()
                // The connection came back: fire at once instead of waiting out the delay.
                if (nowOnline && !wasOnline) fireNow()
                wasOnline = nowOnline
            }
        }
    }

    // Cancels any countdown and fires at once.
    internal fun fireNow() {
        // A countdown or watcher that resumes after close must not sync.
        if (closed) return
        retryJob?.cancel()
        retryJob = null
        // The status is cleared before fire, because fire may report a new outcome that sets a
        // fresh status.
        status = null
        fire()
    }

    // The owner is gone: no countdown may outlive it.
    fun close() {
        // The flag is set first, so noteOutcome and fireNow become no-ops from here on. The
        // attempt count is kept.
        closed = true
        retryJob?.cancel()
        watchJob?.cancel()
        status = null
    }

    // The connectivity check; tests can pass a fake.
    fun interface OnlineProbe {
        fun isOnline(): Boolean

        companion object {
            val interfaces: OnlineProbe = OnlineProbe { DesktopNetwork.isOnline() }
        }
    }

    companion object {
        // How often the network watcher asks the probe.
        const val NETWORK_POLL_MILLIS = 5_000L
    }
}
