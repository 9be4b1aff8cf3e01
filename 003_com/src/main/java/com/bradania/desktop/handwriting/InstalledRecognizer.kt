package com.bradania.desktop.handwriting

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One recognition engine installed on this machine.
 */
@StabilityInferred(parameters = 0)
data class InstalledRecognizer(
    /** Position of the engine in the installed collection. */
    val index: Int,
    val name: String,
    /** Windows language ids the engine recognizes; may be empty when it reads no text. */
    val languages: List<Int>,
    /** `RECO_CAPABILITIES` bit field. */
    val capabilities: Int = 0,
) {
    /**
     * True when the engine recognizes text, judged by [languages] being non-empty rather than
     * by a capability bit.
     */
    val readsText: Boolean get() = languages.isNotEmpty()

    /** Distinct ISO codes of those [languages] that have one. */
    val languageCodes: List<String>
        get() = languages.mapNotNull(WindowsLanguages::codeOf).distinct()
}
