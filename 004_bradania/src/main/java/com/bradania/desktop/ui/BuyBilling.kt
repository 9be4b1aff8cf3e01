package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Start a paid purchase ([BillingStore.buy]). */
suspend fun buyBilling() {
    // Suspends for the whole purchase flow; call from a coroutine scope.
    BillingStore.buy()
}
