package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** The purchase settings "Restore Purchase" action: restores through the billing store. */
internal suspend fun restoreFromPurchaseSettings() = BillingStore.restoreWithOutcome()
