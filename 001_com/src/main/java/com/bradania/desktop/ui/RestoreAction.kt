package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

// Restores purchases; the returned outcome is not used here.
suspend fun restoreAction() {
    // Any outcome or failure reporting is left to the billing store itself.
    BillingStore.restoreWithOutcome()
}
