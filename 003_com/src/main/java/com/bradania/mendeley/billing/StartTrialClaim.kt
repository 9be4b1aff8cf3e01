package com.bradania.mendeley.billing

/**
 * `(token) -> Answer` bridge onto the trial endpoint: claims a trial for [token] through
 * `BillingStore.client.claimTrial`, leaving its other parameter at its default.
 */
internal suspend fun startTrialClaim(token: String): DesktopEntitlementClient.Answer =
    BillingStore.client.claimTrial(token)
