package com.bradania.zotero.sync

/**
 * Current network state.
 *
 * [offline] can be replaced; by default it reports online.
 */
object DeviceNetwork {
    /**
     * Written by one thread and read by another through isOffline, so the swap must be visible
     * without locking.
     */
    @Volatile
    var offline: () -> Boolean = { false }

    /** Defensive: a throwing override counts as online. */
    fun isOffline(): Boolean = runCatching { offline() }.getOrDefault(false)
}
