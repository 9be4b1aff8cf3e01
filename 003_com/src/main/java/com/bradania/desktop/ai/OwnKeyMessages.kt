package com.bradania.desktop.ai

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.OwnKeyClient
import com.bradania.mendeley.ai.OwnKeyMessage
import com.bradania.mendeley.ai.OwnKeyRedaction

/**
 * Maps an own-key reply failure to a localized, key-free status string. [key] chooses the string id
 * from the [OwnKeyMessage] classifier; [text] formats it, redacting any provider-echoed credential
 * out of a rejection detail so a quoted key is never shown in the UI.
 */
internal object OwnKeyMessages {
    /**
     * Public, unlike NETWORK, so callers can compare a key against the refused id.
     */
    const val REFUSED = "ai.ownKey.error.refused"
    private const val NETWORK = "ai.ownKey.error.network"

    /**
     * Classifies first, so both overloads map the same outcome to the same string id.
     */
    fun key(error: Throwable): String = key(OwnKeyMessage.of(error))

    fun key(message: OwnKeyMessage): String = when (message) {
        OwnKeyMessage.UNAUTHORIZED -> "ai.ownKey.error.unauthorized"
        OwnKeyMessage.RATE_LIMITED -> "ai.ownKey.error.rateLimited"
        OwnKeyMessage.REFUSED -> REFUSED
        OwnKeyMessage.REJECTED -> "ai.ownKey.error.rejected"
        OwnKeyMessage.UNAVAILABLE -> "ai.ownKey.error.unavailable"
        OwnKeyMessage.EMPTY -> "ai.ownKey.error.empty"
        OwnKeyMessage.NETWORK -> NETWORK
    }

    /**
     * The status string for [error], with a rejection detail redacted of any included credential.
     * Only an [OwnKeyClient.Failure] carries a detail; every other outcome is a fixed locale string.
     */
    fun text(error: Throwable): String {
        val key = key(error)
        // Only the rejected id takes a detail argument; every other id is looked up with no format
        // argument, so the error is never read for text.
        if (key != "ai.ownKey.error.rejected") return Strings.get(key)
        // A rejection that is not an OwnKeyClient.Failure formats with an empty detail rather than
        // failing.
        val detail = (error as? OwnKeyClient.Failure)?.detail.orEmpty()
        return Strings.get(key, OwnKeyRedaction.redactKeys(detail))
    }
}
