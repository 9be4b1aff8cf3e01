/*
 * Passes source and then target to the billing store client's share call and suspends until it
 * answers.
 */
package com.bradania.mendeley.billing

private val billingStoreShareOutcome1: suspend (String, String) -> DesktopEntitlementClient.Answer = { source, target -> BillingStore.client.share(source, target) }
