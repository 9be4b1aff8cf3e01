package com.bradania.desktop.plugin

/**
 * Entries, failed and reasons are keyed by the same entry names; reasons count per failure code.
 */
data class Outcome(
    val entries: Map<String, UnitResult.Done>,
    val failed: Set<String>,
    val reasons: Map<String, Int>,
    /** Whether only part of the requested entries was handled. */
    val limited: Boolean = false,
)
