package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Restore purchases from the paywall ([BillingStore.restoreWithOutcome]). */
suspend fun restoreBillingWithOutcome() {
    // Any outcome is returned away; this wrapper passes none back.
    BillingStore.restoreWithOutcome()
}
