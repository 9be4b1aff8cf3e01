package com.bradania.desktop

import com.bradania.mendeley.billing.BillingStore

import kotlinx.coroutines.delay

// First sync at launch, then an hourly sync if the stored state has gone stale, so a purchase
// made after launch shows up without a restart.
suspend fun billingSyncLoop() {
    BillingStore.sync()
    while (true) {
        // 60 * 60_000 ms is one hour; the first check comes an hour after the launch sync, not at
        // once.
        delay(60 * 60_000L)
        BillingStore.syncIfStale()
    }
}
