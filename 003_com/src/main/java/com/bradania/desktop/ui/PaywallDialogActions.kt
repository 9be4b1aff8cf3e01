package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** After signing in from the paywall, proceed to the trial. */
internal suspend fun startTrialAfterSignIn() { BillingStore.startTrial() }

/** Start the trial from the paywall dialog. */
internal suspend fun startTrial() { BillingStore.startTrial() }

/** Buy from the paywall dialog. */
internal suspend fun purchase() { BillingStore.buy() }

/** Restore purchases from the paywall dialog; the outcome is not used here. */
internal suspend fun restore() { BillingStore.restore() }
