package com.bradania.mendeley.billing

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.mendeley.SignInFailure
import com.bradania.mendeley.observability.Analytics

// ─────────────────────────────────────────────────────────────────────────────
// Capability gate — paired with BillingStore. When a PAID surface is used
// while the user has no active unlock, [Paywall.require] presents the sheet
// instead. The local-PDF allowance gate lives in LocalPdfGate.kt. This object
// records which context triggered the gate and any hand-off to sign-in.
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Process-wide presentation gate for the paywall sheet — paired with
 * [BillingStore]. Shared state lives here so both the entry points and the
 * host UI can observe/drive it.
 */
object Paywall {
    /** Non-null while the paywall sheet should be on screen. */
    var context: PaywallContext? by mutableStateOf(null)
        /**
         * Only present and dismiss change this, which keeps the impression and dismissal analytics
         * paired.
         */
        private set

    /**
     * Which gate triggered the in-progress presentation. Recorded on the
     * opening presentation only and cleared on dismiss.
     */
    var gate: Analytics.PaywallGate? = null
        private set

    /**
     * Where the in-flight hand-off to sign-in began, or `null` when none is in
     * flight. Cleared when the hand-off reports back ([signInEnded]) or on
     * [dismiss].
     */
    var signingInFrom: Analytics.SignInOrigin? by mutableStateOf(null)
        private set

    /**
     * Why the most recent hand-off did NOT produce an account, keyed by where it
     * began. `null` means no shown failure is pending. Cleared by [dismiss], by a
     * fresh presentation and by a new hand-off.
     */
    private var failedSignIn: Pair<Analytics.SignInOrigin, Analytics.FailureReason>? by
        mutableStateOf(null)

    /** How the sheet was dismissed. */
    enum class DismissOutcome { CLOSED, UNLOCKED }

    /**
     * Require a PAID surface. Returns true when the user may proceed. Otherwise
     * presents the paywall and returns false.
     *
     * A [freeSurface] is allowed without the gate. While a trial is still
     * available the sheet shows the trial offer instead of [reason].
     */
    fun require(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean {
        if (freeSurface) return true
        val e = BillingStore.entitlements
        if (e.isUnlocked) return true
        // While a trial is available the sheet always shows the trial offer, whatever reason the
        // caller passed.
        val raised = if (e.state == Entitlements.State.TrialAvailable) {
            PaywallContext.TRIAL_OFFER
        } else {
            reason
        }
        Log.d("BradaniaBilling", "gate ${reason.name} (${gate.wire}) blocked (${e.state}) -> $raised")
        // The sheet is raised before returning false, so a caller only has to stop its action.
        present(raised, gate)
        return false
    }

    fun requirePaidSurface(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean = require(gate, reason, freeSurface)

    /**
     * The gate behind a viewer download: SECOND_PAPER while a trial is
     * available, DOWNLOAD otherwise.
     */
    fun fetchGate(
        e: Entitlements = BillingStore.entitlements,
    ): Analytics.PaywallGate =
        if (e.state == Entitlements.State.TrialAvailable) {
            Analytics.PaywallGate.SECOND_PAPER
        } else {
            Analytics.PaywallGate.DOWNLOAD
        }

    /** Only the sample paper is a free surface. */
    fun isFreeSurface(paper: OpenPaper?): Boolean =
        paper != null && SamplePaper.isSample(paper)

    /**
     * Tell the sheet why it is being shown. Records the impression and the
     * gate on the OPENING presentation only, so a blocked action becomes exactly
     * one impression.
     */
    fun present(reason: PaywallContext, gate: Analytics.PaywallGate) {
        // A second blocked action while the sheet is already up replaces the reason but logs no
        // extra impression and keeps the first gate.
        if (context == null) {
            Analytics.paywallShown(reason.wire, gate)
            this.gate = gate
            // A fresh presentation is a fresh conversation — clear the previous
            // session's failure so a dismissed error cannot meet the next sheet.
            failedSignIn = null
        }
        context = reason
    }

    /** True while a hand-off to sign-in is in flight. */
    val isAwaitingSignIn: Boolean get() = signingInFrom != null

    /**
     * Hand the presented paywall to sign-in. Ignored when no paywall is
     * presented.
     */
    fun handToSignIn(origin: Analytics.SignInOrigin) {
        // Without a presented sheet there is nothing to hand back to, so no hand-off is started.
        if (context == null) return
        // A new hand-off starts without the previous failure.
        signingInFrom = origin
        failedSignIn = null
    }

    /** The failure recorded for a hand-off that began at [origin], if any. */
    fun signInFailure(origin: Analytics.SignInOrigin): Analytics.FailureReason? =
        failedSignIn?.takeIf { it.first == origin }?.second

    /** The hand-off reported back; [failure] is `null` on success. A failure is
     *  kept only when [SignInFailure] shows it.
     *
     *  Returns true iff signing in from the trial origin succeeded. */
    fun signInEnded(failure: Analytics.FailureReason?): Boolean {
        // A report with no hand-off in flight is ignored and counts as no trial sign-in.
        val origin = signingInFrom ?: return false
        signingInFrom = null
        // A failure that SignInFailure does not show is dropped, so signInFailure returns null for
        // it.
        failedSignIn = failure?.takeIf(SignInFailure::shows)?.let { origin to it }
        // True only for a successful hand-off that began at the TRIAL origin; success from any
        // other origin returns false.
        return failure == null && origin == Analytics.SignInOrigin.TRIAL
    }

    /** Closes the sheet and clears the gate and any hand-off state. */
    fun dismiss(outcome: DismissOutcome = DismissOutcome.CLOSED) {
        val shown = context
        // An UNLOCKED dismissal is not logged as a dismissal, and dismissing with no sheet shown
        // logs nothing.
        if (outcome == DismissOutcome.CLOSED && shown != null) {
            // Only a CLOSE is reported as a dismissal.
            Analytics.paywallDismissed(shown.wire, gate)
        }
        // All four fields are cleared together so the next presentation starts with no gate,
        // hand-off or failure left over.
        context = null
        gate = null
        signingInFrom = null
        failedSignIn = null
    }

}
