package com.bradania.zotero.zotero

import com.bradania.zotero.observability.Analytics

/**
 * Which sign-in attempts print a failure message, and which message.
 *
 * No reason at all, or a cancellation, shows nothing.
 */
object SignInFailure {
    /** Whether an attempt that had this reason warrants a message at all. */
    fun shows(reason: Analytics.FailureReason?): Boolean = reason != null && reason != Analytics.FailureReason.CANCELLED

    /**
     * The message key for a presented failure: network failures get their own message, everything
     * else shares one.
     */
    fun message(reason: Analytics.FailureReason): String =
        when (reason) {
            // Returns a message key, not text; callers look it up to show the words.
            Analytics.FailureReason.NETWORK -> "signin.failed.network"
            else -> "signin.failed.other"
        }
}
