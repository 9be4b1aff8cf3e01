package com.bradania.mendeley.billing

import android.util.Log
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.mendeley.SignInFailure
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Analytics.FailureReason
import com.bradania.mendeley.observability.Analytics.PaywallAction
import com.bradania.mendeley.observability.Analytics.PaywallGate
import com.bradania.mendeley.observability.Analytics.PaywallPaper
import com.bradania.mendeley.observability.Analytics.SignInOrigin
import com.bradania.zotero.ui.singletonStateOf

/**
 * Decides when the paywall is shown and holds what it is showing: the
 * [PaywallContext] it stands for, the gate and paper it was raised from, and
 * the sign-in it handed to.
 *
 * Process-scope state like [BillingStore]: the paywall outlives any one
 * screen, so it does not live in remembered Compose state.
 */
object Paywall {

    /** Which [PaywallContext] the window is currently standing for; `null` =
     *  nothing presented. */
    private val contextState = singletonStateOf<PaywallContext?>(null)
    var context: PaywallContext?
        get() = contextState.value
        private set(value) { contextState.value = value }

    /** The gate the wall was last presented from. */
    var gate: PaywallGate? = null
        private set

    /** The paper stage the wall was last presented with. */
    var paper: PaywallPaper? = null
        private set

    /** The origin of the sign-in the wall handed to, while it is running. */
    private val signingInFromState = singletonStateOf<SignInOrigin?>(null)
    var signingInFrom: SignInOrigin?
        get() = signingInFromState.value
        private set(value) { signingInFromState.value = value }

    /** A hand-to-sign-in whose attempt did not stick: origin and cause. */
    private val failedSignInState =
        singletonStateOf<Pair<SignInOrigin, FailureReason>?>(null)
    private var failedSignIn: Pair<SignInOrigin, FailureReason>?
        get() = failedSignInState.value
        private set(value) { failedSignInState.value = value }

    /** Open when entitled or on a free surface; otherwise present the paywall
     *  on [reason] and refuse. */
    fun require(
        gate: PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean = require(gate, reason, freeSurface, false)

    /**
     * The paid-surface gate: open when entitled ([Entitlements.isUnlocked]),
     * otherwise present the paywall on [reason] and refuse. [freeSurface]
     * opens unconditionally.
     */
    fun requirePaidSurface(
        gate: PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean = require(gate, reason, freeSurface)

    /**
     * The paper-open gate: like [requirePaidSurface], but a presented wall
     * also carries the paper stage ([FreePapers.wallPaper]).
     */
    fun requireOnPaper(gate: PaywallGate, free: Boolean, reason: PaywallContext = PaywallContext.FEATURE_LOCKED): Boolean =
        require(gate, reason, free, true)

    private fun require(
        gate: PaywallGate,
        reason: PaywallContext,
        freeSurface: Boolean,
        onPaper: Boolean,
    ): Boolean {
        // A free surface opens before entitlements are read, so the sample paper never presents a
        // wall, even with billing state unloaded.
        if (freeSurface) return true
        val e = BillingStore.entitlements
        if (e.isUnlocked) return true
        // While the trial is still available, the wall offers it instead.
        val effective =
            if (e.state == Entitlements.State.TrialAvailable) PaywallContext.TRIAL_OFFER
            else reason
        Log.d("BradaniaBilling", "gate ${reason.name} (${gate.wire}) blocked (${e.state}) -> $effective")
        // Paper opens name the paper stage on the wall ([FreePapers.wallPaper]).
        present(effective, gate, if (onPaper) FreePapers.wallPaper(e) else null)
        // A blocked gate always refuses, even though the wall is now shown; callers must not
        // proceed on false.
        return false
    }

    /** The gate for a fetch: [PaywallGate.SECOND_PAPER] while the trial is
     *  available, otherwise [PaywallGate.DOWNLOAD]. */
    fun fetchGate(e: Entitlements = BillingStore.entitlements): PaywallGate =
        if (e.state == Entitlements.State.TrialAvailable) PaywallGate.SECOND_PAPER
        else PaywallGate.DOWNLOAD

    /** Whether [paper] is the sample paper, which stays open without
     *  entitlements. */
    fun isFreeSurface(paper: OpenPaper?): Boolean = paper != null && SamplePaper.isSample(paper)

    /** A free surface ([isFreeSurface]) or a paper covered by
     *  [FreePapers.covers]. */
    fun isFreeToUse(paper: OpenPaper?): Boolean =
        isFreeSurface(paper) || (paper != null && FreePapers.covers(paper.fileId, paper.filehash))

    /** Present [reason]. Only a presentation onto a closed wall is counted and
     *  records [gate] and [paper]; one onto a shown wall only replaces the
     *  context. */
    fun present(reason: PaywallContext, gate: PaywallGate, paper: PaywallPaper? = null) {
        // Only the first presentation onto a closed wall counts; later calls while shown swap the
        // context but keep the original gate and paper for the dismissal report.
        if (context == null) {
            Analytics.paywallShown(reason.wire, gate, paper)
            this.gate = gate
            this.paper = paper
            // A fresh wall forgets the last sign-in's notice.
            failedSignIn = null
            // Drop any billing problem left from an earlier wall.
            BillingStore.clearProblem()
        }
        // Set last, so the closed-wall check above sees the state from before this call.
        context = reason
    }

    /** A sign-in handed to from the wall is still running. */
    val isAwaitingSignIn: Boolean get() = signingInFrom != null

    /** The reason a hand-to-sign-in under [origin] did not stick, if any. */
    fun signInFailure(origin: SignInOrigin): FailureReason? =
        failedSignIn?.takeIf { it.first == origin }?.second

    /** The wall handed to sign-in from [origin]: remember the origin and
     *  forget the failure notice of any earlier sign-in. */
    fun handToSignIn(origin: SignInOrigin) {
        // Only acts while a wall is shown.
        if (context == null) return
        // Reported before the origin is stored, so a repeat hand-off while one is running is
        // counted again and overwrites the origin.
        Analytics.paywallAction(PaywallAction.SIGN_IN_FIRST)
        signingInFrom = origin
        failedSignIn = null
    }

    /**
     * The handed-to sign-in settled. A failure that [SignInFailure] shows is
     * kept as the notice for its origin. Returns whether a sign-in from
     * [SignInOrigin.TRIAL] succeeded; `false` when no sign-in was handed to.
     */
    fun signInEnded(failure: FailureReason?): Boolean {
        // With no handed-to sign-in running, nothing is cleared and the result is false, so a
        // stray settle has no effect.
        val origin = signingInFrom ?: return false
        signingInFrom = null
        // A failure that SignInFailure does not show still ends the sign-in but leaves no notice,
        // and the result is false because failure is not null.
        val notice = failure?.takeIf(SignInFailure::shows)
        failedSignIn = notice?.let { origin to it }
        // A success only counts from the trial origin; any other origin returns false even when
        // signed in.
        return failure == null && origin == SignInOrigin.TRIAL
    }

    /**
     * Close the wall and forget its state. Only [DismissOutcome.CLOSED] on a
     * shown wall is reported to analytics.
     */
    fun dismiss(outcome: DismissOutcome = DismissOutcome.CLOSED) {
        val shown = context
        // An UNLOCKED outcome, or a dismiss on a closed wall, reports nothing but still resets
        // every field below.
        if (outcome == DismissOutcome.CLOSED && shown != null) {
            Analytics.paywallAction(PaywallAction.CLOSE)
            Analytics.paywallDismissed(shown.wire, gate, paper)
        }
        // All five fields reset together so the next present sees a closed wall and records a
        // fresh gate and paper.
        context = null
        gate = null
        paper = null
        signingInFrom = null
        failedSignIn = null
    }

    /** Why the wall is closed. */
    enum class DismissOutcome {
        /** The user backed out: the close counts. */
        CLOSED,

        /** The wall is no longer needed: the window leaves without counting. */
        UNLOCKED,
    }
}
