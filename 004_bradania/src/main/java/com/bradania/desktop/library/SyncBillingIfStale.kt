package com.bradania.desktop.library

import com.bradania.zotero.billing.BillingStore

/** Refreshes billing if its cached state is stale. */
internal suspend fun syncBillingIfStale() {
    // Whether the cached state counts as stale is decided inside BillingStore.
    BillingStore.syncIfStale()
}
