package com.bradania.desktop.plugin

/**
 * The outcome of one work unit.
 */
sealed interface UnitResult {

    /**
     * The unit ran to completion and produced [text], attributed to [model] through [pipeline].
     */
    data class Done(val text: String, val model: String, val pipeline: Int) : UnitResult

    /**
     * The unit did not run, or could not finish, for [reason]. [settled] tells whether the failure is
     * final or the same unit may be retried later.
     */
    data class Failed(val reason: String, val settled: Boolean) : UnitResult
}
