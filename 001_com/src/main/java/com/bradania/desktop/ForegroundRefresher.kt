package com.bradania.desktop

import com.bradania.desktop.family.DesktopCheckFamily
import com.bradania.desktop.family.DesktopFamilyCatalog
import com.bradania.desktop.family.DesktopLaTeXFamily
import com.bradania.mendeley.billing.BillingStore

/**
 * When the window is focused, syncs the billing store if it is stale and then
 * notifies the LaTeX and Check families that the app is in the foreground.
 */
suspend fun refreshOnForeground(focused: Boolean) {
    if (focused) {
        // The billing sync is awaited before either family is notified, so their foreground
        // handlers run after it finishes.
        BillingStore.syncIfStale()
        DesktopLaTeXFamily.onForeground()
        DesktopCheckFamily.onForeground()
        // The family catalogue is fetched again once its refresh interval has passed.
        DesktopFamilyCatalog.store.refresh()
    }
}
