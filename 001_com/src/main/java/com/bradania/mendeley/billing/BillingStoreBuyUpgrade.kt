package com.bradania.mendeley.billing

import com.bradania.mendeley.family.FamilyProofs

/** Opens the checkout for upgrading a family, carrying the family's proofs. */
private class BillingStoreBuyUpgrade(
    private val family: FamilyProofs,
) : suspend (String) -> DesktopEntitlementClient.Checkout {
    /**
     * The token comes from the caller; the family proofs were fixed when this object was built and
     * are sent with every call.
     */
    override suspend fun invoke(token: String): DesktopEntitlementClient.Checkout =
        BillingStore.client.upgradeCheckout(token, family)
}
