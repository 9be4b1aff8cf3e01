/*
 * Decides whether a paid feature may proceed and holds the paywall's on-screen state as observable
 * singleton values. require reads BillingStore entitlements: it returns true for a free surface or
 * unlocked entitlements, and otherwise picks a context, then either defers to OpenRepairFirst or
 * calls present and returns false. handToSignIn and signInEnded bracket a sign-in begun from an
 * open paywall and keep a failure tied to its origin. dismiss resets context, gate, signingInFrom
 * and failedSignIn together.
 */
package com.bradania.zotero.billing

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.desktop.course.DesktopCourse
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.SignInFailure

/**
 * Holds the context when the paywall is shown.
 */
object Paywall {
    var context by singletonStateOf<PaywallContext?>(null)
        private set
    var gate: Analytics.PaywallGate? = null
        private set
    var signingInFrom by singletonStateOf<Analytics.SignInOrigin?>(null)
        private set
    private var failedSignIn by singletonStateOf<Pair<Analytics.SignInOrigin, Analytics.FailureReason>?>(null)

    fun require(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean {
        if (freeSurface) return true
        val e = BillingStore.entitlements
        if (e.isUnlocked) return true
        // A trial offer overrides the caller's reason: with state TrialAvailable and reason
        // FEATURE_LOCKED, raised becomes TRIAL_OFFER.
        val raised = if (e.state == Entitlements.State.TrialAvailable) {
            PaywallContext.TRIAL_OFFER
        } else {
            reason
        }
        // Only trial offers are checked against OpenRepairFirst; when it repairs instead, no
        // paywall appears, yet the feature still stays blocked.
        if (raised == PaywallContext.TRIAL_OFFER && OpenRepairFirst.repairsInstead(gate, true)) {
            Log.d("BradaniaBilling", "gate ${reason.name} (${gate.wire}) blocked" +
                " (${e.state}) -> repair first")
            return false
        }
        Log.d("BradaniaBilling", "gate ${reason.name} (${gate.wire}) blocked" +
            " (${e.state}) -> $raised")
        present(raised, gate)
        return false
    }

    fun requirePaidSurface(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean = require(gate, reason, freeSurface)

    /**
     * Maps TrialAvailable to SECOND_PAPER and every other state to DOWNLOAD.
     */
    fun fetchGate(e: Entitlements = BillingStore.entitlements): Analytics.PaywallGate =
        if (e.state == Entitlements.State.TrialAvailable) Analytics.PaywallGate.SECOND_PAPER else Analytics.PaywallGate.DOWNLOAD
    /**
     * A null paper yields false, because null == true is false.
     */
    fun isFreeSurface(paper: OpenPaper?): Boolean =
        paper?.let { SamplePaper.isSample(it) || DesktopCourse.isCoursePaper(it) } == true

    fun present(reason: PaywallContext, gate: Analytics.PaywallGate) {
        // Analytics, the gate, the failure and the billing problem are set only on the first show;
        // presenting again while open just swaps the context and keeps the first gate.
        if (context == null) {
            Analytics.paywallShown(reason.wire, gate)
            Paywall.gate = gate
            failedSignIn = null
            BillingStore.clearProblem()
        }
        context = reason
    }

    val isAwaitingSignIn: Boolean get() = signingInFrom != null

    fun signInFailure(origin: Analytics.SignInOrigin): Analytics.FailureReason? =
        failedSignIn?.takeIf { it.first == origin }?.second

    fun handToSignIn(origin: Analytics.SignInOrigin) {
        // Does nothing unless a paywall is showing.
        if (context == null) return
        Analytics.paywallAction(Analytics.PaywallAction.SIGN_IN_FIRST)
        signingInFrom = origin
        failedSignIn = null
    }

    fun signInEnded(failure: Analytics.FailureReason?): Boolean {
        val origin = signingInFrom ?: return false
        signingInFrom = null
        // A failure is kept only if SignInFailure.shows accepts it, paired with its origin so
        // signInFailure reports it for that origin alone.
        failedSignIn = failure?.takeIf(SignInFailure::shows)?.let { origin to it }
        // True only for a successful sign-in that started from TRIAL.
        return failure == null && origin == Analytics.SignInOrigin.TRIAL
    }

    enum class DismissOutcome { CLOSED, UNLOCKED }

    fun dismiss(outcome: DismissOutcome = DismissOutcome.CLOSED) {
        val shown = context
        when {
            // UNLOCKED outcomes, or a dismiss with nothing shown, log no analytics.
            outcome == DismissOutcome.CLOSED && shown != null -> {
                Analytics.paywallAction(Analytics.PaywallAction.CLOSE)
                Analytics.paywallDismissed(shown.wire, gate)
            }
        }
        context = null
        gate = null
        signingInFrom = null
        failedSignIn = null
    }
}
