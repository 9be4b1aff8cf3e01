/*
 * Checks a key string through a bound reference to BillingStore.holdsKey.
 */
package com.bradania.mendeley.billing

private val billingStoreShareOfferOffer1: (String) -> Boolean = BillingStore::holdsKey
