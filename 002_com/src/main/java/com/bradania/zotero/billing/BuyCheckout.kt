/*
 * Mints a plain checkout for an account key by delegating to the shared billing client.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.billing.DesktopEntitlementClient.AccountKey
import com.bradania.zotero.billing.DesktopEntitlementClient.Checkout

internal suspend fun buyCheckout(key: AccountKey): Checkout = BillingStore.client.checkout(key)
