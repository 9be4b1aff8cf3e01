package com.bradania.desktop.ui

import com.bradania.zotero.billing.BillingStore

/** Start the trial from the paywall dialog. */
internal suspend fun startTrial() { BillingStore.startTrial() }

/** Buy from the paywall dialog. */
internal suspend fun purchase() { BillingStore.buy() }

/** Restore purchases from the paywall dialog; the outcome is not used here. */
internal suspend fun restore() { BillingStore.restore() }
