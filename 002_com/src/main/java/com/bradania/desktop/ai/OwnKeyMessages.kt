package com.bradania.desktop.ai

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.mendeley.ai.OwnKeyRedaction
import com.bradania.zotero.ai.OwnKeySetupModel

/**
 * Localized text for the [OwnKeyMessage] (and the parse/model-list
 * [OwnKeySetupModel.Problem]) the `:core:zotero:ai` layer reports.
 */
object OwnKeyMessages {
    /**
     * Public, unlike the other key constants, so callers outside this object can refer to the
     * refused label directly.
     */
    const val REFUSED = "ai.ownKey.error.refused"
    private const val NETWORK = "ai.ownKey.error.network"

    /** The `ai.ownKey.*` resource key for a verification/generation failure. */
    fun key(message: OwnKeyMessage): String =
        when (message) {
            // The when is exhaustive over OwnKeyMessage, so adding an enum value fails compilation
            // here until it gets a key.
            OwnKeyMessage.UNAUTHORIZED -> "ai.ownKey.error.unauthorized"
            OwnKeyMessage.RATE_LIMITED -> "ai.ownKey.error.rateLimited"
            OwnKeyMessage.REFUSED -> "ai.ownKey.error.refused"
            OwnKeyMessage.REJECTED -> "ai.ownKey.error.rejected"
            OwnKeyMessage.UNAVAILABLE -> "ai.ownKey.error.unavailable"
            OwnKeyMessage.EMPTY -> "ai.ownKey.error.empty"
            OwnKeyMessage.NETWORK -> "ai.ownKey.error.network"
        }

    /** Convenience: resource key for a raised [Throwable] (ignores detail). */
    fun key(error: Throwable): String = key(OwnKeyMessage.of(error))

    /** Convenience: localized description of a raised [Throwable], carrying its redacted detail. */
    fun text(error: Throwable): String = text(OwnKeySetupModel.Problem.of(error))

    /**
     * Localized text for a typed setup problem. A REJECTED key failure fills
     * its one slot with the detail, API-key-shaped substrings redacted; every
     * other key failure is a fixed label and ignores detail.
     */
    fun text(problem: OwnKeySetupModel.Problem): String =
        when (problem) {
            is OwnKeySetupModel.Problem.Key ->
                if (problem.message != OwnKeyMessage.REJECTED) {
                    // Only REJECTED carries a slot for detail; every other key failure ignores it.
                    Strings.get(key(problem.message))
                } else {
                    // Detail is redacted before it reaches the localized text, so API-key-shaped
                    // substrings never appear in the shown message.
                    Strings.get(key(problem.message), OwnKeyRedaction.redactKeys(problem.detail))
                }
            OwnKeySetupModel.Problem.UrlInvalid -> Strings.get("ai.ownKey.url.invalid")
            OwnKeySetupModel.Problem.NoModels -> Strings.get("ai.ownKey.error.noModels")
        }
}
