package com.bradania.desktop

import com.bradania.zotero.billing.BillingStore
import kotlinx.coroutines.delay

/** Keeps the plan fresh: pull now, then re-pull every hour if stale. */
internal suspend fun billingSyncLoop() {
    // Pulls once at start so the plan is current before the first hourly wait.
    BillingStore.sync()
    while (true) {
        // 3,600,000 ms is one hour.
        delay(3_600_000)
        BillingStore.syncIfStale()
    }
}
