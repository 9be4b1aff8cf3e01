package com.bradania.mendeley.billing

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open a checkout URL in the browser, for whichever product asked for one:
 *
 *     token → deferred.note(id) → openedCheckout = (id, now) → launch the browser → copy the
 *     link if the launch fails
 *
 * [request] is the one call that differs between the products, so it arrives as a function
 * rather than being fixed here. [onOpened] runs once the checkout has been requested and
 * recorded, before the browser is launched. [label] appears only in the log.
 */
internal suspend fun CoroutineScope.openCheckoutBody(
    id: String,
    request: suspend (String) -> DesktopEntitlementClient.Checkout,
    onOpened: () -> Unit,
    label: String,
) {
    // If the request throws, nothing below runs, so no deferred note, no recorded checkout and no
    // onOpened.
    val checkout = BillingStore.withToken(id, request)

    BillingStore.deferred.note(id)
    BillingStore.openedCheckout = id to System.currentTimeMillis()
    onOpened()

    // Only the browser launch is wrapped; a failure here leaves the checkout recorded and onOpened
    // already called.
    runCatching { withContext(Dispatchers.IO) { BillingStore.openBrowser(checkout.url) } }
        .onFailure { failure ->
            Log.w("ExampleBilling", "$label: no browser opened (${failure::class.simpleName})")
            // The link is copied so the user can still paste it by hand.
            BillingStore.copyText(checkout.url)
            BillingStore.problem = BillingStore.Problem.BROWSER
        }
}
