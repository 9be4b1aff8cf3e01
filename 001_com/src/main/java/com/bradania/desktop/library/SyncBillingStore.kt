package com.bradania.desktop.library

import com.bradania.mendeley.billing.BillingStore

/** Refreshes the billing status when it is stale. */
internal suspend fun syncBillingStore() {
    // The staleness check decides whether a refresh happens at all, so calls may do nothing.
    BillingStore.syncIfStale()
}
