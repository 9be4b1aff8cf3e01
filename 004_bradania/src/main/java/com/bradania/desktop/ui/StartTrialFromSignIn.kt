package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Start the trial after signing in from the paywall ([BillingStore.startTrial]). */
suspend fun startTrialFromSignIn() {
    // Same store call as the paywall trial start; only the entry point differs.
    BillingStore.startTrial()
}
