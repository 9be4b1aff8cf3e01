package com.bradania.desktop

import com.bradania.zotero.billing.BillingStore

/** Syncs the plan, if stale, when the window is focused. */
internal suspend fun syncBillingIfFocused(isFocused: Boolean) {
    // Unfocused windows skip the sync; a focus change triggers this call again.
    if (isFocused) {
        BillingStore.syncIfStale()
    }
}
