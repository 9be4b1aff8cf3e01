package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Start the trial ([BillingStore.startTrial]). */
suspend fun startBillingTrial() {
    // Suspends until BillingStore finishes starting the trial; call from a coroutine.
    BillingStore.startTrial()
}
