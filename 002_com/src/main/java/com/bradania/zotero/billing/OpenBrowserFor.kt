/*
 * Sends the checkout URL to the store's browser opener without catching errors.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.billing.DesktopEntitlementClient.Checkout

internal fun openBrowserFor(checkout: Checkout) = BillingStore.openBrowser(checkout.url)
