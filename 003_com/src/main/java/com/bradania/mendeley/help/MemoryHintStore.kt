/*
 * Implements HintStore with a private key set and a plain flag.
 */
package com.bradania.mendeley.help

/** In-memory, process-lifetime store. */
class MemoryHintStore(
    seen: Set<String> = emptySet(),
    override var disabled: Boolean = false,
) : HintStore {
    /**
     * Copies the initial set, so marking or clearing never changes the caller's set.
     */
    private val keys = LinkedHashSet(seen)
    override val seen: Set<String> get() = keys
    override fun markSeen(key: String) { keys.add(key) }
    override fun clearSeen() { keys.clear() }
}
