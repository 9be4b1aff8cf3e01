package com.bradania.zotero.billing

import com.bradania.zotero.billing.DesktopEntitlementClient.AccountKey
import com.bradania.zotero.billing.DesktopEntitlementClient.Checkout

/** Mints an upgrade checkout for the given account. */
internal suspend fun buyUpgradeCheckout(key: AccountKey): Checkout = BillingStore.client.upgradeCheckout(key)
