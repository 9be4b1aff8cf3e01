package com.bradania.mendeley.billing

/** The entry lookup on [cache]. */
private fun billingStoreShareOfferOffer2(cache: EntitlementServerCache): (String) -> EntitlementServerCache.Entry? = cache::entry
