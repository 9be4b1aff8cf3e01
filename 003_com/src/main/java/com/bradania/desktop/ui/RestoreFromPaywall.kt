package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** Paywall "Restore Purchase" action: restores through the billing store. */
internal suspend fun restoreFromPaywall() = BillingStore.restoreWithOutcome()
