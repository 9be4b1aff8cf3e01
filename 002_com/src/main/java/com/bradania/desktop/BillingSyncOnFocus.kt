package com.bradania.desktop

import com.bradania.zotero.billing.BillingStore

/** Syncs billing, if stale, when the window is focused. */
internal suspend fun syncBillingOnFocus(focused: Boolean) {
    // Unfocused events do nothing; no sync happens on focus loss.
    if (focused) BillingStore.syncIfStale()
}
