package com.bradania.mendeley.mendeley

import com.bradania.mendeley.observability.Analytics

object SignInFailure {

    /**
     * A null reason or a user cancel shows nothing.
     */
    fun shows(reason: Analytics.FailureReason?): Boolean =
        reason != null && reason != Analytics.FailureReason.CANCELLED

    // Tells NETWORK and AUTH apart; every other reason shares a neutral message.
    fun message(reason: Analytics.FailureReason): String = when (reason) {
        // Returns message keys, not display text.
        Analytics.FailureReason.NETWORK -> "signin.failed.network"
        Analytics.FailureReason.AUTH -> "signin.failed.refused"
        else -> "signin.failed.other"
    }
}
