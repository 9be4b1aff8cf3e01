/*
 * Maps the result of a sign-in attempt from the first-open window to one of two outcomes: staying
 * on the last page, or closing with an analytics outcome.
 */
package com.bradania.mendeley.onboarding

import com.bradania.mendeley.observability.Analytics

/**
 * The decision taken after a sign-in attempt from the first-open window, kept apart from the
 * screen so the rule is testable on the JVM.
 */
object OnboardingExit {
    /** What the flow does once a sign-in attempt returns. */
    sealed interface AfterSignIn {
        /** Stay on the last page; [backedOut] is true when the user cancelled. */
        data class StaysOnLastPage(val backedOut: Boolean) : AfterSignIn

        /** The window closes, with the sign-in outcome and, on failure, its reason. */
        data class Closes(
            val signIn: Analytics.OnboardingSignIn,
            val reason: Analytics.FailureReason?,
        ) : AfterSignIn
    }

    /**
     * The decision after a sign-in attempt settles: no [failure] closes with success; a cancel
     * stays on the last page as backed out; any other failure stays when [staysAfterFailure] is
     * set and otherwise closes with the failure.
     */
    fun afterSignIn(failure: Analytics.FailureReason?, staysAfterFailure: Boolean = false): AfterSignIn = when {
        failure == null -> AfterSignIn.Closes(Analytics.OnboardingSignIn.SUCCESS, null)
        // Checked before staysAfterFailure, so a cancel always stays and reports backedOut,
        // whatever the flag says.
        failure == Analytics.FailureReason.CANCELLED -> AfterSignIn.StaysOnLastPage(backedOut = true)
        // Other failures stay without backedOut only when the caller asks for it. Otherwise the
        // else branch closes and reports FAILED with the reason.
        staysAfterFailure -> AfterSignIn.StaysOnLastPage(backedOut = false)
        else -> AfterSignIn.Closes(Analytics.OnboardingSignIn.FAILED, failure)
    }
}
