package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** Sign-in action that starts the trial through the billing store. */
internal suspend fun startTrialFromSignIn() = BillingStore.startTrial()
