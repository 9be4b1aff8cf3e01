/*
 * Claims a trial with the given token, sending only the claim's start time in milliseconds.
 */
package com.bradania.mendeley.billing

internal class BillingStoreCarryClaim(
    private val claim: EmailAccountCarry.TrialClaim,
) : suspend (String) -> DesktopEntitlementClient.Answer {
    override suspend fun invoke(token: String) =
        BillingStore.client.claimTrial(token, claim.startMillis)
}
