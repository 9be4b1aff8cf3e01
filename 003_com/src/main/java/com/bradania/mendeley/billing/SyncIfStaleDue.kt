package com.bradania.mendeley.billing

/**
 * The `(token) -> Entry` lookup `BillingStore` uses to decide whether a sync is due: forwards
 * straight to [EntitlementServerCache.entry] on the given [cache].
 */
internal class SyncIfStaleDue(private val cache: EntitlementServerCache) : (String) -> EntitlementServerCache.Entry {
    /**
     * Nothing is cached or adapted here, so each lookup reflects whatever the cache holds at the
     * moment it is called.
     */
    override fun invoke(token: String): EntitlementServerCache.Entry = cache.entry(token)
}
