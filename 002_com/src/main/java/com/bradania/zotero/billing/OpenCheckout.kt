package com.bradania.zotero.billing

import android.util.Log
import com.bradania.zotero.billing.DesktopEntitlementClient.AccountKey
import com.bradania.zotero.billing.DesktopEntitlementClient.Checkout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared start-a-payment flow: mint the checkout, then open the browser on an IO thread.
 * If no browser could be opened, the checkout URL is copied instead and a browser problem
 * is reported.
 */
private suspend fun openCheckout(
    id: String,
    request: suspend (AccountKey) -> Checkout,
    onOpened: () -> Unit,
    label: String,
) {
    withContext(Dispatchers.Main) {
        val checkout = BillingStore.withToken(id, request)
        // Noted before onOpened runs, so the callback sees the account already recorded.
        BillingStore.deferred.note(id)
        onOpened()
        // Set before the browser attempt, so a failed open still records this checkout and time.
        BillingStore.openedCheckout = id to System.currentTimeMillis()
        runCatching {
            // Opening happens off the main thread; any failure goes to onFailure instead of
            // propagating.
            withContext(Dispatchers.IO) { openBrowserFor(checkout) }
        }.onFailure { err ->
            Log.w("BradaniaBilling", "$label: no browser opened (${err::class.simpleName})")
            // Fall back to putting the checkout URL on the clipboard.
            BillingStore.copyText(checkout.url)
            BillingStore.problem = BillingStore.Problem.BROWSER
        }
    }
}
