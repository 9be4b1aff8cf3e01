package com.bradania.mendeley.billing

/** Looks up the payer's entry in the entitlement server cache. */
private class BillingStoreFamilyCodeIssuer(
    private val cache: EntitlementServerCache,
) : (String) -> EntitlementServerCache.Entry? {
    /**
     * Looks up the payer's entry on each call; what happens for an unknown payer depends on the
     * cache.
     */
    override fun invoke(payer: String): EntitlementServerCache.Entry? =
        cache.entry(payer)
}
