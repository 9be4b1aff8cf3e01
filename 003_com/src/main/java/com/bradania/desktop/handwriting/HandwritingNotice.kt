package com.bradania.desktop.handwriting

/**
 * Handwriting state to show to the user, mapped from [EngineStatus] and
 * [RecognizerChoice].
 */
sealed interface HandwritingNotice {
    /** The engine is ready but there is no primary recognizer. */
    data class NoRecognizer(val missing: List<String>) : HandwritingNotice

    /** A primary recognizer exists, but some languages are missing. */
    data class MissingLanguages(val missing: List<String>) : HandwritingNotice

    /** The engine reports no ink platform. */
    data object NoPlatform : HandwritingNotice

    /** The engine is unavailable for another reason; [detail] says why. */
    data class Failed(val detail: String) : HandwritingNotice

    companion object {
        /**
         * `null` when there is no status, on non-Windows, or when a primary
         * recognizer exists and no language is missing.
         */
        fun of(status: EngineStatus?, choice: RecognizerChoice?): HandwritingNotice? = when (status) {
            // No status or a non-Windows engine shows nothing.
            null, EngineStatus.NotWindows -> null
            is EngineStatus.Unavailable ->
                if (status.reason == EngineStatus.Reason.NO_INK_PLATFORM) NoPlatform
                else Failed(status.detail)
            is EngineStatus.Ready -> when {
                // A null choice counts as having no primary, and then the missing list is empty.
                choice == null || choice.primary == null -> NoRecognizer(choice?.missing ?: emptyList())
                // Reached only when a primary recognizer exists.
                choice.missing.isNotEmpty() -> MissingLanguages(choice.missing)
                else -> null
            }
        }
    }
}
