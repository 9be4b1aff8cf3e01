package com.bradania.desktop.ui

import com.bradania.mendeley.billing.BillingStore

/** Paywall action that cancels the billing store's pending wait. */
internal val cancelWaitingAction: () -> Unit = BillingStore::cancelWaiting
