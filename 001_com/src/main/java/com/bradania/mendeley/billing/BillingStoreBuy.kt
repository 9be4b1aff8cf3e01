/*
 * Opens a checkout by passing the token to BillingStore.client.checkout.
 */
package com.bradania.mendeley.billing

private object BillingStoreBuy : suspend (String) -> DesktopEntitlementClient.Checkout {
    override suspend fun invoke(token: String): DesktopEntitlementClient.Checkout =
        BillingStore.client.checkout(token)
}
