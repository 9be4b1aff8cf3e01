package com.bradania.mendeley.help

/**
 * Storage for hint state. Hints are tracked by their stable string keys.
 */
interface HintStore {
    /**
     * Holds keys, not HintId values, so stale keys may remain after entries are removed.
     */
    val seen: Set<String>
    fun markSeen(key: String)
    /** Clears the set of seen hints. */
    fun clearSeen()
    /** The global opt-out for hints. */
    var disabled: Boolean
}
