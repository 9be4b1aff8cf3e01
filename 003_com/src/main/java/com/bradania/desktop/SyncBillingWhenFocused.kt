package com.bradania.desktop

import com.bradania.mendeley.billing.BillingStore

/** Refreshes billing when the app window gains focus. */
suspend fun syncBillingWhenFocused(focused: Boolean) {
    // Runs only on gaining focus; losing focus leaves billing untouched.
    if (focused) BillingStore.syncIfStale()
}
