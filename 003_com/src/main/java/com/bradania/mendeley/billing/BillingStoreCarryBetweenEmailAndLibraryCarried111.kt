/*
 * Passes source and then target, in that order, to the billing store client's share call and
 * suspends for its answer.
 */
package com.bradania.mendeley.billing

private val billingStoreCarryBetweenEmailAndLibraryCarried111: suspend (String, String) -> DesktopEntitlementClient.Answer = { source, target -> BillingStore.client.share(source, target) }
