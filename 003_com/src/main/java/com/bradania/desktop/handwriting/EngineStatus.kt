package com.bradania.desktop.handwriting

/**
 * What the handwriting recogniser is able to do, and if it cannot, why.
 *
 * - [NotWindows]: the platform has no recogniser.
 * - [Unavailable]: the engine cannot be used, with a [Reason] and a detail.
 * - [Ready]: handwriting can be read with the listed recognizers.
 */
sealed interface EngineStatus {
    /**
     * Status checks compare against this object by equality, so it carries no data.
     */
    data object NotWindows : EngineStatus
    data class Unavailable(val reason: Reason, val detail: String) : EngineStatus
    /**
     * Handwriting **can be read**. [recognizers] are the installed recognizers.
     */
    data class Ready(val recognizers: List<InstalledRecognizer>, val binding: String) : EngineStatus {
        /** The recognizers that read text. */
        val textRecognizers get() = recognizers.filter { it.readsText }
    }
    /**
     * Each Unavailable names one of these reasons; detail holds the specific message.
     */
    enum class Reason { NO_INK_PLATFORM, BINDING_MISMATCH, ENGINE_FAILED }
}
