package com.bradania.mendeley.billing

/** The trial claim against the entitlement client, closed over `earliest`. */
private fun billingStoreCarryBetweenEmailAndLibrary41(earliest: Long): suspend (String) -> DesktopEntitlementClient.Answer = { BillingStore.client.claimTrial(it, earliest) }
