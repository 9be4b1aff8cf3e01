package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Restore purchases from the purchase settings ([BillingStore.restoreWithOutcome]). */
suspend fun restorePurchaseWithOutcome() {
    // Shares BillingStore.restoreWithOutcome with the paywall restore; any outcome is returned
    // away.
    BillingStore.restoreWithOutcome()
}
