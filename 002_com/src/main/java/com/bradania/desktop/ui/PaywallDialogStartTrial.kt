package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Start the trial from the paywall dialog. */
internal suspend fun startTrialFromDialog() { BillingStore.startTrial() }
