package com.bradania.zotero.zotero

import com.bradania.zotero.observability.Analytics

/**
 * The plain-language reason behind each of [Analytics]' sign-in failure
 * buckets, as a message key resolved in the interface language, as distinct
 * from the coded reason that goes into telemetry.
 *
 * Returned as a key rather than a finished string so this class stays free of
 * localisation.
 */
object ApiKeyFailure {

    /**
     * AUTH and REJECTED get sign-in-specific keys; NETWORK shares the general sign-in key, and
     * every other reason falls back to the generic one.
     */
    fun message(reason: Analytics.FailureReason): String = when (reason) {
        Analytics.FailureReason.AUTH -> "signin.apiKey.failed.unknown"
        Analytics.FailureReason.REJECTED -> "signin.apiKey.failed.noLibrary"
        Analytics.FailureReason.NETWORK -> "signin.failed.network"
        else -> "signin.failed.other"
    }
}
