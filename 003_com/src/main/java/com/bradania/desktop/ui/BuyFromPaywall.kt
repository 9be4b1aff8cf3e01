package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** Paywall purchase action: runs the billing store's purchase flow. */
internal suspend fun buyFromPaywall() = BillingStore.buy()
