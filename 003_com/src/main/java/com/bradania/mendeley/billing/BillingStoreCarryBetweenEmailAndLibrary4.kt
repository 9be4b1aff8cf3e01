package com.bradania.mendeley.billing

/** Run [BillingStore.withToken] for [id] with the trial claim, closed over `earliest`. */
private fun billingStoreCarryBetweenEmailAndLibrary4(id: String, earliest: Long): suspend () -> DesktopEntitlementClient.Answer = { BillingStore.withToken(id, billingStoreCarryBetweenEmailAndLibrary41(earliest)) }
