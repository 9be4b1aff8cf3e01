package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** After signing in, proceed to the trial. */
internal suspend fun startTrialAfterSignIn() { BillingStore.startTrial() }
