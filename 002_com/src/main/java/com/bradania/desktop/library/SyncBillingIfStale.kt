package com.bradania.desktop.library

import com.bradania.zotero.billing.BillingStore

/** Syncs [BillingStore] when its state is stale. */
suspend fun syncBillingIfStale() {
    // Staleness is decided inside BillingStore; this only delegates.
    BillingStore.syncIfStale()
}
