package com.bradania.zotero.zotero

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

object SignInCancelledSample {
    /**
     * A back-out this launch (see [backedOut]). Per-launch, in memory — re-derived at the next
     * launch rather than persisted.
     */
    var cancelledThisLaunch by singletonStateOf(false)
        /**
         * Private setter: only noteSignInEnded and resetForTests change the flag.
         */
        private set

    /** True once [noteShown] has fired — gates the fire-once funnel event. */
    private var shownTold = false

    /** Marks a back-out for this launch when the sign-in attempt that just ended is one ([backedOut]). */
    fun noteSignInEnded(
        reason: Analytics.FailureReason?,
        via: Analytics.SignInVia = Analytics.SignInVia.WEB,
    ) {
        // Only a CANCELLED reason outside API_KEY sets the flag, and nothing here clears it
        // outside tests, so a later successful attempt leaves it true for the rest of the launch.
        if (backedOut(reason, via)) {
            cancelledThisLaunch = true
        }
    }

    /**
     * Whether a sign-in attempt that just ended counts as a back-out ([cancelledThisLaunch]).
     *
     * - [Analytics.FailureReason.CANCELLED]: the user left without finishing. This is the only
     *   reason that means a back-out.
     * - Not via [Analytics.SignInVia.API_KEY].
     *
     * A pure function so the whole matrix is covered off-device.
     */
    fun backedOut(
        reason: Analytics.FailureReason?,
        via: Analytics.SignInVia,
    ): Boolean = reason == Analytics.FailureReason.CANCELLED && via != Analytics.SignInVia.API_KEY

    /**
     * Whether the sample is shown.
     *
     * - The back-out must have happened this launch.
     * - A shown failure card outranks the sample entirely.
     */
    fun showsSample(
        cancelledThisLaunch: Boolean,
        failureShown: Boolean,
    ): Boolean =
        cancelledThisLaunch && !failureShown

    /**
     * [showsSample] driven from a composable, reading [cancelledThisLaunch] off the singleton.
     * [offered] set to false keeps the sample hidden. While the sample shows, [noteShown] is
     * reported from an effect rather than from the composable body, so recompositions do not
     * repeat it.
     */
    @Composable
    fun showsSampleNow(
        failureShown: Boolean,
        offered: Boolean = true,
    ): Boolean {
        // offered is checked first; when false the sample stays hidden and no SHOWN event fires,
        // whatever the back-out state.
        val showsNow = offered && showsSample(cancelledThisLaunch, failureShown)
        if (showsNow) {
            // Keyed on Unit, so the effect starts once while the sample stays in composition and
            // restarts only after it leaves and returns; shownTold still keeps the event to one
            // per process.
            LaunchedEffect(Unit) {
                noteShown()
            }
        }
        return showsNow
    }

    /**
     * [Analytics.AfterCancelAction.SHOWN] — fired at most once. Deliberately **not** reported from
     * [showsSample] itself: that is a pure predicate.
     */
    fun noteShown() {
        // Second and later calls return here, so SHOWN reaches analytics at most once per process
        // even when the effect restarts.
        if (shownTold) return
        shownTold = true
        Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SHOWN)
    }

    /** [Analytics.AfterCancelAction.SAMPLE]. */
    fun noteSample() = Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SAMPLE)

    /** [Analytics.AfterCancelAction.SIGN_IN]. */
    fun noteSignIn() = Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SIGN_IN)

    /** Tests only: the flags are per-process. */
    internal fun resetForTests() {
        // Both flags go back to false, so SHOWN can fire again in the next test.
        cancelledThisLaunch = false
        shownTold = false
    }
}
