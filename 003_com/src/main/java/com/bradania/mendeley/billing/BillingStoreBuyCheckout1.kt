/*
 * Hands its one string argument to the billing store client's checkout and suspends until that
 * returns.
 */
package com.bradania.mendeley.billing

private val billingStoreBuyCheckout1: suspend (String) -> DesktopEntitlementClient.Checkout = { BillingStore.client.checkout(it) }
