package com.bradania.mendeley.mendeley

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.mendeley.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * The sample offered after a sign-in attempt was cancelled.
 *
 * [cancelledThisLaunch] is held for this process only and is forgotten when
 * the process dies.
 */
internal object SignInCancelledSample {

    /** Whether a sign-in attempt was cancelled in this process. Composition
     *  reads it. */
    var cancelledThisLaunch by singletonStateOf(false)
        /**
         * Only noteSignInEnded and resetForTests change the flag, so a cancel stays remembered
         * until the process dies.
         */
        private set

    /**
     * Plain field, not state: composition never reads it, only noteShown does.
     */
    private var shownTold = false

    /** Remember an attempt that ended by cancelling. Any other ending leaves
     *  the flag as it is. */
    fun noteSignInEnded(reason: Analytics.FailureReason?) {
        // A later success or other failure never clears the flag; only resetForTests does.
        if (reason == Analytics.FailureReason.CANCELLED) cancelledThisLaunch = true
    }

    /**
     * Whether the sample appears at all: the attempt was cancelled, and no
     * failure is being shown.
     */
    fun showsSample(cancelledThisLaunch: Boolean, failureShown: Boolean): Boolean =
        cancelledThisLaunch && !failureShown

    /** Composable read of [showsSample]; reports the sample as shown when it
     *  appears. */
    @Composable
    fun showsSampleNow(failureShown: Boolean, offered: Boolean = true): Boolean {
        val shown = offered && showsSample(cancelledThisLaunch, failureShown)
        // Keyed on Unit, the effect runs once while the sample stays in composition; noteShown's
        // own guard stops repeats when it leaves and returns.
        if (shown) LaunchedEffect(Unit) { noteShown() }
        return shown
    }

    /** The sample is up. Reported once per process. */
    fun noteShown() {
        // Guards the SHOWN event to one per process, however many times the sample is composed.
        if (shownTold) return
        shownTold = true
        Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SHOWN)
    }

    /** They opened the sample. */
    fun noteSample() = Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SAMPLE)

    /** They went back to sign-in. */
    fun noteSignIn() = Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SIGN_IN)

    internal fun resetForTests() {
        cancelledThisLaunch = false
        shownTold = false
    }
}
