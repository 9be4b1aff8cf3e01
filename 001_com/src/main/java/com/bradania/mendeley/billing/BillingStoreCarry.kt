/*
 * Runs a trial claim under BillingStore.withToken for the claim's account id, delegating to
 * BillingStoreCarryClaim.
 */
package com.bradania.mendeley.billing

private class BillingStoreCarry(
    private val claim: EmailAccountCarry.TrialClaim,
) : suspend () -> DesktopEntitlementClient.Answer {
    override suspend fun invoke() =
        BillingStore.withToken(claim.accountId) { BillingStoreCarryClaim(claim)(it) }
}
