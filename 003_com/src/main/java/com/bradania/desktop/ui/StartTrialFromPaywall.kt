package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** Paywall action that starts the trial through the billing store. */
internal suspend fun startTrialFromPaywall() = BillingStore.startTrial()
