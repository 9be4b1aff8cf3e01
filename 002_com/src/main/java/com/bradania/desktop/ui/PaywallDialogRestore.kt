package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Restore purchases from the paywall dialog; the outcome is not used here. */
internal suspend fun restoreFromDialog() { BillingStore.restoreWithOutcome() }
